/*
 * Holds a controller and a float so a remote session call can be queued as a RemoteSessionTask. It
 * runs later with the session interface and an int from the caller. The opcode picks one of three
 * MediaControllerImplBase senders.
 */
package androidx.media3.session;

import android.os.RemoteException;

// Remote session call carrying a float value, selected by opcode.
public final class RemoteFloatTask implements MediaControllerImplBase.RemoteSessionTask {
    public final int opcode;
    public final MediaControllerImplBase controllerImpl;
    /**
     * Passed as is to whichever sender runs; this class does no range check or conversion.
     */
    public final float volume;

    public RemoteFloatTask(MediaControllerImplBase mediaControllerImplBase, float f, int i) {
        this.opcode = i;
        this.controllerImpl = mediaControllerImplBase;
        this.volume = f;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Opcodes 0 and 1 are distinct; every other value uses the default sender. Any
        // RemoteException propagates.
        switch (this.opcode) {
            case 0:
                MediaControllerImplBase.sendFloatCommandOpcode0(this.controllerImpl, this.volume, iMediaSession, i);
                break;
            case 1:
                MediaControllerImplBase.sendFloatCommandOpcode1(this.controllerImpl, this.volume, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.sendFloatCommandDefault(this.controllerImpl, this.volume, iMediaSession, i);
                break;
        }
    }
}
