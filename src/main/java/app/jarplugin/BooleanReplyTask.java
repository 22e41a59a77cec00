/*
 * Completes a Flutter method-call Result with the stored boolean when run; type 0 and every other
 * type take the same path, calling success with that value.
 */
package app.jarplugin;

import io.flutter.plugin.common.MethodChannel.Result;

public final class BooleanReplyTask implements Runnable {
    /**
     * Chooses the switch branch in run, but no value of it changes the reply.
     */
    public final int type;
    public final Result result;
    public final boolean value;

    public BooleanReplyTask(Result result, boolean value, int type) {
        this.type = type;
        this.result = result;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                this.result.success(this.value);
                break;
            default:
                this.result.success(this.value);
                break;
        }
    }
}
