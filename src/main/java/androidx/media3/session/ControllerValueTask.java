/*
 * Pairs an int with one untyped value and dispatches through three interfaces: session-side
 * controller callbacks, controller-side stub updates, and a Consumer that receives a future. Each
 * dispatch casts value to the type its chosen branch expects, so the constructor's type code must
 * agree with what value actually holds. Otherwise the cast fails at run time with
 * ClassCastException.
 */
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class ControllerValueTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, Consumer {
    public final int type;
    public final int number;
    public final Object value;

    /**
     * Two constructors take number and value in opposite orders but fill the same fields. Overload
     * resolution by argument type picks between them.
     */
    public ControllerValueTask(int number, Object value, int type) {
        this.type = type;
        this.number = number;
        this.value = value;
    }

    public ControllerValueTask(Object value, int number, int type) {
        this.type = type;
        this.value = value;
        this.number = number;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // Type 4 expects a PlayerWrapper and type 5 a Timeline. Any other type, including the
        // controller-side codes 0 to 2, treats value as a MediaItem. The int number is passed in a
        // different position for type 4 than for the other two.
        switch (this.type) {
            case 4:
                MediaSessionImpl.PlayerListener.p(this.number, (PlayerWrapper) this.value, controllerCb, i);
                break;
            case 5:
                MediaSessionImpl.PlayerListener.i((Timeline) this.value, this.number, controllerCb, i);
                break;
            default:
                MediaSessionImpl.PlayerListener.l((MediaItem) this.value, this.number, controllerCb, i);
                break;
        }
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaSessionStub.M((MediaSession.ControllerInfo) this.value, this.number, (ListenableFuture) obj);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Type 0 casts to List and type 1 to the narrower ImmutableList. Type 2 expects a
        // SessionError, and every other type, such as 3 or the session codes 4 and 5, expects a
        // PendingIntent.
        switch (this.type) {
            case 0:
                List list = (List) this.value;
                MediaControllerStub.N(this.number, list, mediaControllerImplBase);
                break;
            case 1:
                ImmutableList immutableList = (ImmutableList) this.value;
                MediaControllerStub.P(this.number, immutableList, mediaControllerImplBase);
                break;
            case 2:
                SessionError sessionError = (SessionError) this.value;
                MediaControllerStub.S(this.number, sessionError, mediaControllerImplBase);
                break;
            default:
                PendingIntent pendingIntent = (PendingIntent) this.value;
                MediaControllerStub.V(this.number, pendingIntent, mediaControllerImplBase);
                break;
        }
    }
}
