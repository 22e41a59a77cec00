/*
 * Carries one float and routes it by a type code through three interfaces. invoke delivers it to a
 * Player.Listener, run sends it to a session controller callback, and accept applies it to a
 * PlayerWrapper. The listener and consumer switches read the same type field but use different
 * codes.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class FloatValueTask implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    public final int type;
    public final float value;

    public FloatValueTask(float value, int type) {
        this.type = type;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Type 0 calls A and any other type calls a.
        switch (this.type) {
            case 0:
                MediaControllerImplBase.A(this.value, (Player.Listener) obj);
                break;
            default:
                MediaControllerImplBase.a(this.value, (Player.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // No switch here, so every instance sends the float to PlayerListener.j whatever its type.
        MediaSessionImpl.PlayerListener.j(this.value, controllerCb, i);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Only type 3 reaches e0. Type 0, which selects A in invoke, falls here to L0.
        switch (this.type) {
            case 3:
                MediaSessionStub.e0(this.value, (PlayerWrapper) obj);
                break;
            default:
                MediaSessionStub.L0(this.value, (PlayerWrapper) obj);
                break;
        }
    }
}
