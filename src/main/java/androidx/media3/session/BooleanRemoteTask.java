/*
 * Carries a controller and one boolean so that a single object can serve either as a remote
 * session call or as a Player.Listener event. As a remote call it is run with the session
 * interface and an int supplied by the caller. In both roles the opcode picks which static
 * MediaControllerImplBase helper receives the flag.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

// Remote session call or listener event carrying a boolean, selected by opcode.
public final class BooleanRemoteTask implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final MediaControllerImplBase controllerImpl;
    public final boolean flag;
    public final int opcode;

    public BooleanRemoteTask(MediaControllerImplBase mediaControllerImplBase, boolean z, int i) {
        this.opcode = i;
        this.controllerImpl = mediaControllerImplBase;
        this.flag = z;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Opcode 1 is not matched here and would reach the default sender; only invoke() gives
        // opcode 1 its own case. Any RemoteException from a sender propagates to the caller.
        switch (this.opcode) {
            case 0:
                MediaControllerImplBase.sendBooleanCommandOpcode0(this.controllerImpl, this.flag, iMediaSession, i);
                break;
            case 2:
                MediaControllerImplBase.sendBooleanCommandOpcode2(this.controllerImpl, this.flag, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.sendBooleanCommandDefault(this.controllerImpl, this.flag, iMediaSession, i);
                break;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Every opcode except 1, including 0 and 2, goes to the default listener helper.
        switch (this.opcode) {
            case 1:
                MediaControllerImplBase.notifyPlayerListenerWithFlagOpcode1(this.controllerImpl, this.flag, (Player.Listener) obj);
                break;
            default:
                MediaControllerImplBase.notifyPlayerListenerWithFlagDefault(this.controllerImpl, this.flag, (Player.Listener) obj);
                break;
        }
    }
}
