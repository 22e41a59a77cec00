/*
 * Holds a MediaSessionStub and two ints and exposes them through three callback shapes. The
 * Consumer receives only a PlayerWrapper, the controller task also gets the controller info, and
 * the media-item task adds a list. Each shape passes the ints in stored order to its own
 * MediaSessionStub routine, with no type switch.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

import java.util.List;

public final class StubIndexTask implements MediaSessionStub.ControllerPlayerTask, MediaSessionStub.MediaItemPlayerTask, Consumer {
    public final MediaSessionStub stub;
    public final int firstValue;
    public final int secondValue;

    public StubIndexTask(MediaSessionStub stub, int firstValue, int secondValue) {
        this.stub = stub;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // The consumed object is cast to PlayerWrapper. Any other type throws ClassCastException.
        MediaSessionStub.O(this.stub, this.firstValue, this.secondValue, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.l1(this.stub, this.firstValue, this.secondValue, playerWrapper, controllerInfo);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        // The list is passed as a raw List, so its element type is not checked here.
        MediaSessionStub.k1(this.stub, this.firstValue, this.secondValue, playerWrapper, controllerInfo, list);
    }
}
