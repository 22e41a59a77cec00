/*
 * Turns one plugin's method channel into Kotlin no-argument callbacks. Each instance is fixed to
 * an action code when it is built. invoke sends the matching event name to the Dart side with no
 * arguments, then returns Unit. Codes 0 to 3 send play/pause, next, previous and favorite, and any
 * other code sends onClose. The channel is read from the plugin when invoke runs, so an invoker
 * built before the plugin attaches still works afterwards, but invoking it while the channel is
 * null throws.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class ChannelActionInvoker implements Function0 {
    /**
     * Chooses the event sent by invoke. The value is not range-checked, so anything outside 0..3,
     * such as 7 or -1, falls through to onClose.
     */
    public final int action;
    public final DesktopLyricsPlugin plugin;

    public ChannelActionInvoker(DesktopLyricsPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0: {
                MethodChannel channel = this.plugin.channel;
                if (channel != null) {
                    // Passing a null result callback means any reply or error from the Dart
                    // handler is ignored.
                    channel.invokeMethod("onPlayPause", null, null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                return Unit.INSTANCE;
            }
            case 1: {
                MethodChannel channel = this.plugin.channel;
                if (channel != null) {
                    channel.invokeMethod("onNext", null, null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                return Unit.INSTANCE;
            }
            case 2: {
                MethodChannel channel = this.plugin.channel;
                if (channel != null) {
                    channel.invokeMethod("onPrevious", null, null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                return Unit.INSTANCE;
            }
            case 3: {
                MethodChannel channel = this.plugin.channel;
                if (channel != null) {
                    channel.invokeMethod("onFavorite", null, null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                return Unit.INSTANCE;
            }
            default: {
                MethodChannel channel = this.plugin.channel;
                if (channel != null) {
                    channel.invokeMethod("onClose", null, null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
