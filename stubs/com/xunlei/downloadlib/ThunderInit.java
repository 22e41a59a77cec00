// Stand-in for the Xunlei download SDK's ThunderInit (com.xunlei.downloadlib, a native engine, not served):
// keeps the application context, which the stand-in uses for the default network folder (ThunderPath.network()).
package com.xunlei.downloadlib;

import android.content.Context;

public class ThunderInit {
    static Context context;

    public static void set(Context c) {
        context = c.getApplicationContext();
    }
}
