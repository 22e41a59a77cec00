package app.channel;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

import kotlin.Pair;

/**
 * Turns a caught exception into a reply. The kind picks the error code and how much detail is
 * sent.
 */
public final class ErrorReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final Exception error;

    public ErrorReplyRunnable(Result resultCallback, Exception exc, int i) {
        this.kind = i;
        this.result = resultCallback;
        this.error = exc;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Throwable th = this.error;
        Result resultCallback = this.result;
        switch (i) {
            case 0:
                Boolean bool = Boolean.FALSE;
                // The message may be null, in which case the error entry is null.
                resultCallback.success(MapsKt.mapOf(new Pair("success", bool), new Pair("error", th.getMessage())));
                return;
            case 1:
                resultCallback.error("SCAN_ALBUM_VIDEOS_ERROR", th.getMessage(), null);
                return;
            case 2:
                // Falls back to a fixed text when the exception has no message, so this error
                // always carries text. The stack trace goes in the details.
                String message = th.getMessage();
                if (message == null) {
                    message = "7z 解压失败";
                }
                resultCallback.error("extract_failed", message, Log.getStackTraceString(th));
                return;
            case 3:
                // The exception message is not sent here; only the stack trace travels, as
                // details.
                resultCallback.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(th));
                return;
            default:
                resultCallback.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(th));
                return;
        }
    }
}
