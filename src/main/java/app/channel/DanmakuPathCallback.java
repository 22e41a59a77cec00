/*
 * Forwards each received path string to a MethodChannel by posting a DispatchTask with kind 2 to
 * the activity's mainHandler, so the channel is used on that handler's thread.
 */
package app.channel;

import app.tasks.DispatchTask;

import com.example.selrenix.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DanmakuPathCallback implements Function1<String, Unit> {
    public final MainActivity activity;
    public final MethodChannel channel;

    public DanmakuPathCallback(MainActivity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final Unit invoke(String path) {
        this.activity.mainHandler.post(new DispatchTask(this.channel, path, 2));
        return Unit.INSTANCE;
    }
}
