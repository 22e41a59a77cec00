package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Delivers a precomputed value as a success reply. Every kind sends the value unchanged, null
 * included.
 */
public final class ValueReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final Object value;

    public ValueReplyRunnable(Result resultCallback, Object obj, int i) {
        this.kind = i;
        this.result = resultCallback;
        this.value = obj;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.value;
        Result resultCallback = this.result;
        switch (i) {
            case 0:
                resultCallback.success(obj);
                return;
            case 1:
                resultCallback.success(obj);
                return;
            default:
                resultCallback.success(obj);
                return;
        }
    }
}
