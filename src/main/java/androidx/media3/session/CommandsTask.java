/*
 * Holds a SessionCommands set and a Player.Commands set and forwards the pair unchanged through
 * whichever of its two task interfaces is invoked. The controller side goes to
 * MediaControllerStub.U and the session side to MediaSessionImpl.P. No type field exists, so each
 * interface always reaches the same single routine.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;

public final class CommandsTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final SessionCommands sessionCommands;
    public final Player.Commands playerCommands;

    public CommandsTask(SessionCommands sessionCommands, Player.Commands playerCommands) {
        this.sessionCommands = sessionCommands;
        this.playerCommands = playerCommands;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.U(this.sessionCommands, this.playerCommands, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        SessionCommands sessionCommands = this.sessionCommands;
        // The session side puts the callback and its int after both command sets, the same
        // argument order as the controller side.
        MediaSessionImpl.P(sessionCommands, this.playerCommands, controllerCb, i);
    }
}
