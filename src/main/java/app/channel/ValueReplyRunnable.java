package app.channel;

import bridge.ResultCallback;

import com.example.selrenix.MainActivity;

import java.util.UUID;

/**
 * Delivers a precomputed value as a success reply. Every kind sends the value unchanged, null
 * included.
 */
public final class ValueReplyRunnable implements Runnable {
    public final int kind;
    public final ResultCallback result;
    public final Object value;

    public ValueReplyRunnable(ResultCallback resultCallback, Object obj, int i) {
        this.kind = i;
        this.result = resultCallback;
        this.value = obj;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.value;
        ResultCallback resultCallback = this.result;
        switch (i) {
            case 0:
                UUID uuid = MainActivity.uuid;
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
