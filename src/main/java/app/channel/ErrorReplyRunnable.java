/*
 * When run, turns a caught exception into a reply on a Flutter Result, with the kind choosing the
 * shape. Kind 0 answers success with a map holding success false and the exception message. Kinds
 * 1 and 2 report channel errors with their own codes, and every other kind reports
 * UNEXPECTED_ERROR with the stack trace as details.
 */
package app.channel;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

import kotlin.Pair;

public final class ErrorReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final Exception error;

    public ErrorReplyRunnable(Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", this.error.getMessage())));
                return;
            case 1:
                this.result.error("SCAN_ALBUM_VIDEOS_ERROR", this.error.getMessage(), null);
                return;
            case 2:
                String message = this.error.getMessage();
                // getMessage can return null, so kind 2 substitutes a fixed fallback text to keep
                // the error message non-null.
                if (message == null) {
                    message = "7z 解压失败";
                }
                this.result.error("extract_failed", message, Log.getStackTraceString(this.error));
                return;
            case 3:
                this.result.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
            default:
                this.result.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(this.error));
                return;
        }
    }
}
