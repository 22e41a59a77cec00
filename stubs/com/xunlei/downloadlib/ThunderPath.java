// Stand-in for the Xunlei download SDK's ThunderPath (native engine, not served): the task folders under the cache
// folder, and the folder that plays the peer network here (system property "xunlei.network", by default
// <filesDir>/xunlei-network).
package com.xunlei.downloadlib;

import java.io.File;

public class ThunderPath {
    private static File root;

    public static void init(File cacheDir) {
        root = new File(cacheDir, "thunder");
    }

    /** The save folder of one link (named by its md5). */
    public static File thunder(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    /** What the peers share: .torrent files with their content beside them, and plain files (ed2k, ftp links). */
    public static File network() {
        String dir = System.getProperty("xunlei.network");
        return dir != null ? new File(dir) : new File(ThunderInit.context.getFilesDir(), "xunlei-network");
    }
}
