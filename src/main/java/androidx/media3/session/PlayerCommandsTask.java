/*
 * Forwards a single Player.Commands set through either side of a session link. The session
 * callback path goes to MediaSessionImpl.q and the controller path goes to MediaControllerStub.M.
 * No other state is kept.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;

public final class PlayerCommandsTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Player.Commands commands;

    public PlayerCommandsTask(Player.Commands commands) {
        this.commands = commands;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // The callback's int is passed after the commands, unlike on the controller side, which
        // takes no int.
        MediaSessionImpl.q(this.commands, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.M(this.commands, mediaControllerImplBase);
    }
}
