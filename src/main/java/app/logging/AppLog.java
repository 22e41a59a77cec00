package app.logging;

import android.util.Log;

/** The program's log helper: a prefix and a message joined, and logged under a tag. */
public final class AppLog {
    private AppLog() {
    }

    public static void logPrefixed(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
