package app.tasks;

import app.jarplugin.PhpPlugin;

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
                    io.flutter.plugin.common.MethodChannel channel = ((PhpPlugin) this.target).channel;
                    // With no channel set, the progress value is never sent. The throw ends the
                    // method even if the call above returns.
                    if (channel == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
                        throw null;
                    }
                    channel.invokeMethod("onInstallProgress", value, null);
                    return;
                }
        }
    }
}
