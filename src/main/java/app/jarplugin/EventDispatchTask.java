/*
 * Sends one extraction-progress event to Dart when run. For type 0 the target is cast to
 * Extract7zPlugin and its channel is asked to invoke onExtractProgress with a map of requestId,
 * completed and total; any other type does nothing. ProgressTracker builds these with type 0 and
 * posts them to the plugin's main-looper handler, so the channel is used from the main thread.
 */
package app.jarplugin;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The type decides the target's class: 0 is Extract7zPlugin.
 */
public final class EventDispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final String name;
    public final long first;
    public final long second;

    public EventDispatchTask(Object target, String name, long first, long second, int type) {
        this.type = type;
        this.target = target;
        this.name = name;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                MethodChannel channel = ((Extract7zPlugin) this.target).channel;
                // A null callback means Dart's answer, or a failure to deliver, is not observed
                // here.
                channel.invokeMethod("onExtractProgress", MapsKt.mapOf(
                    new Pair("requestId", this.name),
                    new Pair("completed", this.first),
                    new Pair("total", this.second)
                ), null);
                break;
        }
    }
}
