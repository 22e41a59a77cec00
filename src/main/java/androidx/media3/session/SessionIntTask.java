/*
 * Carries two ints and an opcode and fills four roles: a remote controller callback, a controller
 * task, a Player.Listener event and a PlayerWrapper consumer. Three of these roles ignore the
 * opcode and always forward both ints in constructor order. Only the consumer branches on the
 * opcode.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

// Task carrying two int values, usable as listener event, controller task or player consumer.
public final class SessionIntTask implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, Consumer {
    public final int firstValue;
    public final int secondValue;
    public final int opcode;

    /**
     * The two values come first and the opcode last. So new SessionIntTask(5, 7, 3) gives
     * firstValue 5, secondValue 7 and, in accept(), the opcode-3 helper.
     */
    public SessionIntTask(int i, int i2, int i3) {
        this.opcode = i3;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        MediaSessionImpl.PlayerListener.sendIntPairToController(this.firstValue, this.secondValue, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.notifyControllerWithIntPair(this.firstValue, this.secondValue, mediaControllerImplBase);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        MediaControllerImplBase.notifyPlayerListenerWithIntPair(this.firstValue, this.secondValue, (Player.Listener) obj);
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // Only opcode 3 is distinct; every other value uses the default helper.
        switch (this.opcode) {
            case 3:
                MediaSessionStub.applyIntPairOpcode3(this.firstValue, this.secondValue, (PlayerWrapper) obj);
                break;
            default:
                MediaSessionStub.applyIntPairDefault(this.firstValue, this.secondValue, (PlayerWrapper) obj);
                break;
        }
    }
}
