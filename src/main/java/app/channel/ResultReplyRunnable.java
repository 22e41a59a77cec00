/*
 * When run, sends a reply built from a string message, with the kind choosing the shape. Kind 0
 * sends a failure map with the message as error, and kind 1 an UNKNOWN_METHOD error naming the
 * method. Kind 2 sends a failure map with an added null data entry, and any other kind sends the
 * message itself as success.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

import kotlin.Pair;

public final class ResultReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final String message;

    public ResultReplyRunnable(Result result, String message, int kind) {
        this.kind = kind;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", this.message)));
                return;
            case 1:
                this.result.error("UNKNOWN_METHOD", "未知的方法: ".concat(this.message), null);
                return;
            case 2:
                this.result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", this.message), new Pair("data", null)));
                return;
            default:
                this.result.success(this.message);
                return;
        }
    }
}
