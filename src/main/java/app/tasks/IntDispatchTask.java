package app.tasks;

import app.jarplugin.PhpPlugin;

import io.flutter.plugin.common.MethodChannel;

/** Deferred action on an object and an int value; {@code kind} selects which action runs. */
public final class IntDispatchTask implements Runnable {
    public final Object target;
    public final int kind;
    public final int value;

    /**
     * Argument order is (target, value, kind), unlike the field order.
     */
    public IntDispatchTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Other kinds do nothing.
        switch (this.kind) {
            case 1:
                {
                    // With no channel set, getChannel throws and the progress value is never sent.
                    MethodChannel channel = ((PhpPlugin) this.target).getChannel();
                    channel.invokeMethod("onInstallProgress", value, null);
                    return;
                }
        }
    }
}
