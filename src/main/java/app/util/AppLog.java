package app.util;

import android.util.Log;

/** The program's log helpers: a prefix and a message joined, and logged under a tag. */
public final class AppLog {
    private AppLog() {
    }

    public static String messageWithPath(String prefix, String path) {
        return prefix + path;
    }

    public static void logLine(StringBuilder prefix, String line, String tag) {
        Log.e(tag, prefix.append(line).toString());
    }
}
