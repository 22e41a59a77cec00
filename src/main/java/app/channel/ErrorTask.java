/*
 * Delivers a failure to a method-channel Result, with the error code chosen by kind. Kind 0 sends
 * only the exception message. Any other kind sends a message that falls back to the class name,
 * plus the full stack trace as the error details.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ErrorTask implements Runnable {
    public final int kind;
    public final Result result;
    public final Throwable error;

    public ErrorTask(Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // getMessage() is passed unchanged, so a throwable without a message gives a null
                // message here.
                result.error("secure_startup_post_failed", error.getMessage(), null);
                return;
            default: {
                // 获取完整的错误信息，包括堆栈跟踪
                String errorMessage = error.getMessage();
                if (errorMessage == null) {
                    // For example, a bare IllegalStateException reports "IllegalStateException".
                    errorMessage = error.getClass().getSimpleName();
                }

                // 获取堆栈跟踪
                java.io.StringWriter sw = new java.io.StringWriter();
                java.io.PrintWriter pw = new java.io.PrintWriter(sw);
                error.printStackTrace(pw);
                pw.flush();
                String stackTrace = sw.toString();

                // 返回错误信息，包括堆栈跟踪
                result.error("JAR_ERROR", errorMessage, stackTrace);
                return;
            }
        }
    }
}
