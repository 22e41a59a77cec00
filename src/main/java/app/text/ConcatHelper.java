package app.text;

import android.util.Log;

/** The program's string helpers: texts joined, and a prefix and a message logged under a tag. */
public final class ConcatHelper {
    private ConcatHelper() {
    }

    public static void logPrefixed(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void error(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    /** "实例 " + number + " 启动失败 (端口: " + port + "): ". */
    public static String concat(String head, String middle, int number, String tail, int port) {
        return head + number + middle + port + tail;
    }
}
