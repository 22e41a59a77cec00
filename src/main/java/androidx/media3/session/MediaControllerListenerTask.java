/*
 * Serves three callback roles for one controller: a Player.Listener event, a Consumer of
 * MediaController.Listener, and a RemoteSessionTask sent to the session interface. Each role reads
 * the same opcode but matches its own set of values. An opcode is therefore meaningful to only
 * some of the three methods, and the rest fall back to that method's default branch. The work
 * itself is done by static MediaControllerImplBase helpers that receive the controller.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

// Dispatches listener events and remote session calls of a controller, selected by opcode.
public final class MediaControllerListenerTask implements ListenerSet.Event, Consumer, MediaControllerImplBase.RemoteSessionTask {
    public final MediaControllerImplBase controllerImpl;
    /**
     * The ranges in use are 0 for invoke(), 1 to 4 for accept() and 6 to 19 for run(). A value
     * outside a method's range reaches its default branch; for example, opcode 7 passed to
     * invoke() gives the default listener helper.
     */
    public final int opcode;

    public MediaControllerListenerTask(MediaControllerImplBase mediaControllerImplBase, int i) {
        this.opcode = i;
        this.controllerImpl = mediaControllerImplBase;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // Only 0 is distinct; every other opcode notifies through the default helper.
        switch (this.opcode) {
            case 0:
                MediaControllerImplBase.notifyPlayerListenerOpcode0(this.controllerImpl, (Player.Listener) obj);
                break;
            default:
                MediaControllerImplBase.notifyPlayerListenerDefault(this.controllerImpl, (Player.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // Case 3 shares the default branch, so opcode 3 and any unmatched value, such as 0 or 5,
        // call the same helper. Case order has no effect because each branch breaks.
        switch (this.opcode) {
            case 1:
                MediaControllerImplBase.notifyControllerListenerOpcode1(this.controllerImpl, (MediaController.Listener) obj);
                break;
            case 2:
                MediaControllerImplBase.notifyControllerListenerOpcode2(this.controllerImpl, (MediaController.Listener) obj);
                break;
            case 3:
            default:
                MediaControllerImplBase.notifyControllerListenerDefault(this.controllerImpl, (MediaController.Listener) obj);
                break;
            case 4:
                MediaControllerImplBase.notifyControllerListenerOpcode4(this.controllerImpl, (MediaController.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Opcodes 6 through 19 each have their own sender; everything else, including 0 to 5, uses
        // the default sender. Any RemoteException from the sender propagates to the caller.
        switch (this.opcode) {
            case 6:
                MediaControllerImplBase.sendSessionCommandOpcode6(this.controllerImpl, iMediaSession, i);
                break;
            case 7:
                MediaControllerImplBase.sendSessionCommandOpcode7(this.controllerImpl, iMediaSession, i);
                break;
            case 8:
                MediaControllerImplBase.sendSessionCommandOpcode8(this.controllerImpl, iMediaSession, i);
                break;
            case 9:
                MediaControllerImplBase.sendSessionCommandOpcode9(this.controllerImpl, iMediaSession, i);
                break;
            case 10:
                MediaControllerImplBase.sendSessionCommandOpcode10(this.controllerImpl, iMediaSession, i);
                break;
            case 11:
                MediaControllerImplBase.sendSessionCommandOpcode11(this.controllerImpl, iMediaSession, i);
                break;
            case 12:
                MediaControllerImplBase.sendSessionCommandOpcode12(this.controllerImpl, iMediaSession, i);
                break;
            case 13:
                MediaControllerImplBase.sendSessionCommandOpcode13(this.controllerImpl, iMediaSession, i);
                break;
            case 14:
                MediaControllerImplBase.sendSessionCommandOpcode14(this.controllerImpl, iMediaSession, i);
                break;
            case 15:
                MediaControllerImplBase.sendSessionCommandOpcode15(this.controllerImpl, iMediaSession, i);
                break;
            case 16:
                MediaControllerImplBase.sendSessionCommandOpcode16(this.controllerImpl, iMediaSession, i);
                break;
            case 17:
                MediaControllerImplBase.sendSessionCommandOpcode17(this.controllerImpl, iMediaSession, i);
                break;
            case 18:
                MediaControllerImplBase.sendSessionCommandOpcode18(this.controllerImpl, iMediaSession, i);
                break;
            case 19:
                MediaControllerImplBase.sendSessionCommandOpcode19(this.controllerImpl, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.sendSessionCommandDefault(this.controllerImpl, iMediaSession, i);
                break;
        }
    }
}
