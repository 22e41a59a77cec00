/*
 * Holds a binder so that a MediaSessionStub.SessionTask can be run later against a session, a
 * controller and an int. run() passes the binder first and returns whatever the opcode's
 * MediaSessionStub helper returns.
 */
package androidx.media3.session;

import android.os.IBinder;

// Session task bound to a binder, selected by opcode.
public final class SessionBinderTask implements MediaSessionStub.SessionTask {
    public final IBinder binder;
    public final int opcode;

    public SessionBinderTask(IBinder iBinder, int i) {
        this.opcode = i;
        this.binder = iBinder;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Opcodes 0 and 1 are distinct; any other value takes the default helper. Each branch
        // reads the binder into a local before the call, which does not change the result.
        switch (this.opcode) {
            case 0:
                IBinder binder = this.binder;
                return MediaSessionStub.runBinderTaskOpcode0(binder, mediaSessionImpl, controllerInfo, i);
            case 1:
                IBinder binder2 = this.binder;
                return MediaSessionStub.runBinderTaskOpcode1(binder2, mediaSessionImpl, controllerInfo, i);
            default:
                IBinder binder3 = this.binder;
                return MediaSessionStub.runBinderTaskDefault(binder3, mediaSessionImpl, controllerInfo, i);
        }
    }
}
