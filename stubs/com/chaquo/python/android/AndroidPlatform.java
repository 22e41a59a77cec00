// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (not served): the platform handed to
// Python.start. It keeps the context; the interpreter behind it is Jython (see Python).
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getApplication() {
        return context;
    }
}
