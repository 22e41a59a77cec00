package logging;

import android.util.Log;

/** The program's log helper: a prefix and a message joined, and logged as an error under a tag. */
public final class AppLog {
    private AppLog() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
