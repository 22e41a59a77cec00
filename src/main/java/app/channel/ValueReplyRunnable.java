/*
 * When run, delivers the stored value to a Flutter Result as success; every kind takes the same
 * path, so the value is passed through unchanged whatever the kind.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ValueReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final Object value;

    public ValueReplyRunnable(Result result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.result.success(this.value);
                return;
            case 1:
                this.result.success(this.value);
                return;
            default:
                this.result.success(this.value);
                return;
        }
    }
}
