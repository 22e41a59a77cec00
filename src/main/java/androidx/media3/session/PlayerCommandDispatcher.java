/*
 * Maps a numeric type to one of seven transport actions on a MediaSessionStub: seek to previous,
 * seek back, play, stop, seek forward, pause or seek to next. Each call passes the requesting
 * controller's info and its int straight through. One instance with a fixed type stands in for a
 * per-action callback.
 */
package androidx.media3.session;

public final class PlayerCommandDispatcher implements MediaSessionStub.PlayerCommandTask {
    public final int type;
    public final MediaSessionStub stub;

    public PlayerCommandDispatcher(MediaSessionStub stub, int type) {
        this.type = type;
        this.stub = stub;
    }

    @Override // androidx.media3.session.MediaSessionStub.PlayerCommandTask
    public final void run(MediaSession.ControllerInfo controllerInfo, int i) {
        // Codes 0 to 5 each name one action. Any other value, for example 6, -1 or 99, performs
        // seek to next.
        switch (this.type) {
            case 0:
                this.stub.seekToPreviousForControllerInfo(controllerInfo, i);
                break;
            case 1:
                this.stub.seekBackForControllerInfo(controllerInfo, i);
                break;
            case 2:
                this.stub.playForControllerInfo(controllerInfo, i);
                break;
            case 3:
                this.stub.stopForControllerInfo(controllerInfo, i);
                break;
            case 4:
                this.stub.seekForwardForControllerInfo(controllerInfo, i);
                break;
            case 5:
                this.stub.pauseForControllerInfo(controllerInfo, i);
                break;
            default:
                this.stub.seekToNextForControllerInfo(controllerInfo, i);
                break;
        }
    }
}
