package app.bridge;

import J3.r_2;

import kotlin.jvm.functions.Function0;

/**
 * Forwards one overlay button press to the Flutter side as a method call with no arguments. Action
 * codes: 0 onPlayPause, 1 onNext, 2 onPrevious, 3 onFavorite, and any other value onClose.
 */
public final class ChannelActionInvoker implements Function0 {
    public final int action;
    public final DesktopLyricsPlugin plugin;

    public ChannelActionInvoker(DesktopLyricsPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Each branch throws instead of dropping the press if the plugin has no channel yet, that
        // is, before onAttachedToEngine.
        switch (this.action) {
            case 0:
                r_2 it = this.plugin.channel;
                if (it != null) {
                    it.a("onPlayPause", null, null);
                } else {
                    l4.g_2.h("channel");
                    throw null;
                }
                return Z3.h_2.a;
            case 1:
                r_2 it2 = this.plugin.channel;
                if (it2 != null) {
                    it2.a("onNext", null, null);
                } else {
                    l4.g_2.h("channel");
                    throw null;
                }
                return Z3.h_2.a;
            case 2:
                r_2 it3 = this.plugin.channel;
                if (it3 != null) {
                    it3.a("onPrevious", null, null);
                } else {
                    l4.g_2.h("channel");
                    throw null;
                }
                return Z3.h_2.a;
            case 3:
                r_2 it4 = this.plugin.channel;
                if (it4 != null) {
                    it4.a("onFavorite", null, null);
                } else {
                    l4.g_2.h("channel");
                    throw null;
                }
                return Z3.h_2.a;
            // Any action outside 0..3 ends up here, so an unknown code closes the overlay.
            default:
                r_2 it5 = this.plugin.channel;
                if (it5 != null) {
                    it5.a("onClose", null, null);
                } else {
                    l4.g_2.h("channel");
                    throw null;
                }
                return Z3.h_2.a;
        }
    }
}
