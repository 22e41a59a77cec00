package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

import kotlin.Pair;

/**
 * Sends one reply, built from the message, through the result callback. The kind picks the reply's
 * shape.
 */
public final class ResultReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final String message;

    public ResultReplyRunnable(Result resultCallback, String str, int i) {
        this.kind = i;
        this.result = resultCallback;
        this.message = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.message;
        Result resultCallback = this.result;
        switch (i) {
            case 0:
                // The failure goes back as a success reply whose map holds success=false and the
                // message. The caller receives it as data, not as a channel error.
                Boolean bool = Boolean.FALSE;
                resultCallback.success(MapsKt.mapOf(new Pair("success", bool), new Pair("error", str)));
                return;
            case 1:
                resultCallback.error("UNKNOWN_METHOD", "未知的方法: ".concat(str), null);
                return;
            case 2:
                // Same shape as kind 0, plus an explicit null data entry.
                resultCallback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", str), new Pair("data", null)));
                return;
            default:
                resultCallback.success(str);
                return;
        }
    }
}
