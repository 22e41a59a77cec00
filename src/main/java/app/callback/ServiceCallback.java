package app.callback;

import app.bridge.MusicNotificationPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin Function1 that MusicNotificationService calls with a position (ms) when the media session is asked to
 * seek; forwards it to Dart as onSeek {position}. kind is the lambda's index (3: the seek callback).
 */
public final class ServiceCallback implements Function1<Long, Unit> {
    public final MusicNotificationPlugin plugin;
    public final int kind;

    public ServiceCallback(MusicNotificationPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Long position) {
        MethodChannel channel = plugin.channel;
        if (channel != null) {
            channel.invokeMethod("onSeek", Collections.singletonMap("position", position), null);
        }
        return Unit.INSTANCE;
    }
}
