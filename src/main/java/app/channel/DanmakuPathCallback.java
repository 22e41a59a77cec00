package app.channel;

import app.tasks.DispatchTask;

import com.example.selrenix.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives a path string and posts a dispatch task for it to the activity's main handler. The
 * channel is then used on that handler's thread, not on the thread calling invoke.
 */
public final class DanmakuPathCallback implements Function1<String, Unit> {
    public final MainActivity activity;
    public final MethodChannel callback;

    public DanmakuPathCallback(MainActivity mainActivity, MethodChannel methodChannel) {
        this.activity = mainActivity;
        this.callback = methodChannel;
    }

    @Override
    public final Unit invoke(String str) {
        this.activity.mainHandler.post(new DispatchTask(this.callback, str, 2));
        return Unit.INSTANCE;
    }
}
