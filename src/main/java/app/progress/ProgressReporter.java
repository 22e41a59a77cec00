package app.progress;

import app.jarplugin.PhpPlugin;
import app.tasks.IntDispatchTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Install progress of the PHP plugin. Kind 1 posts the value to Dart (onInstallProgress) on the plugin's
 * main handler; kind 2 maps a download percentage into the 5..70 band of kind 1 it wraps.
 */
public final class ProgressReporter implements Function1<Integer, Unit> {
    public final Object target;
    public final int kind;

    public ProgressReporter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Integer value) {
        if (kind == 1) {
            PhpPlugin plugin = (PhpPlugin) target;
            plugin.mainHandler.post(new IntDispatchTask(plugin, value, 1));
        } else {
            ((ProgressReporter) target).invoke(5 + value * 65 / 100);
        }
        return Unit.INSTANCE;
    }
}
