/*
 * Captures an int, a SessionCommand and two Bundles so the same values can be replayed on either
 * side of a session link. When run with a ControllerCb and its int, it forwards them to a
 * MediaSessionImpl routine. When run with a MediaControllerImplBase, it forwards them to a
 * MediaControllerStub routine.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class CommandBundleTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final int number;
    public final SessionCommand command;
    public final Bundle firstBundle;
    public final Bundle secondBundle;

    public CommandBundleTask(int number, SessionCommand command, Bundle firstBundle, Bundle secondBundle) {
        this.number = number;
        this.command = command;
        this.firstBundle = firstBundle;
        this.secondBundle = secondBundle;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        Bundle bundle = this.firstBundle;
        Bundle bundle2 = this.secondBundle;
        // Both Bundles share one type, so swapping firstBundle and secondBundle here or in the
        // constructor would compile and silently pass them to the wrong parameters.
        MediaSessionImpl.o(this.number, this.command, bundle, bundle2, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        Bundle bundle = this.firstBundle;
        Bundle bundle2 = this.secondBundle;
        MediaControllerStub.J(this.number, this.command, bundle, bundle2, mediaControllerImplBase);
    }
}
