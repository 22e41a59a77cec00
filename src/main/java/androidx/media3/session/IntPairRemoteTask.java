/*
 * Holds a controller and two ints so a remote session call can be queued as a RemoteSessionTask.
 * It runs later with the session interface and an int from the caller. The opcode picks one of
 * three MediaControllerImplBase senders, and each receives both ints in constructor order.
 */
package androidx.media3.session;

import android.os.RemoteException;

// Remote session call carrying two int values, selected by opcode.
public final class IntPairRemoteTask implements MediaControllerImplBase.RemoteSessionTask {
    public final int first;
    public final MediaControllerImplBase controllerImpl;
    public final int second;

    public IntPairRemoteTask(MediaControllerImplBase mediaControllerImplBase, int i, int i2, int i3) {
        this.opcode = i3;
        this.controllerImpl = mediaControllerImplBase;
        this.first = i;
        this.second = i2;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Opcodes 0 and 1 are distinct; any other value, such as 2, uses the default sender. A
        // RemoteException from the sender propagates.
        switch (this.opcode) {
            case 0:
                MediaControllerImplBase.sendIntPairCommandOpcode0(this.controllerImpl, this.first, this.second, iMediaSession, i);
                break;
            case 1:
                MediaControllerImplBase.sendIntPairCommandOpcode1(this.controllerImpl, this.first, this.second, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.sendIntPairCommandDefault(this.controllerImpl, this.first, this.second, iMediaSession, i);
                break;
        }
    }

    /**
     * Declared last but assigned first in the constructor; the opcode is the constructor's final
     * parameter.
     */
    public final int opcode;
}
