package app.log;

import android.util.Log;

/** The program's log helpers: a prefix and a message joined, and logged under a tag. */
public final class AppLog {
    private AppLog() {
    }

    public static void logError(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void warn(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }

    public static void logLine(StringBuilder prefix, String line, String tag) {
        Log.e(tag, prefix.append(line).toString());
    }
}
