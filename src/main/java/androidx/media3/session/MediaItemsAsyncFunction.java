/*
 * Chains resolved media items into a player task. As a Guava AsyncFunction it receives the output
 * of an earlier future and returns the future from a MediaSessionStub handler, passing the
 * session, the controller and the stored task. The stored argument is untyped, and the type it
 * must have depends on the opcode.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

// Applies resolved media items to a player task, selected by opcode.
public final class MediaItemsAsyncFunction implements AsyncFunction {
    /**
     * Must be a MediaItemsWithStartPositionPlayerTask for opcode 0 and a MediaItemPlayerTask for
     * any other opcode; otherwise apply() throws a ClassCastException.
     */
    public final Object argument;
    public final MediaSessionImpl impl;
    public final MediaSession.ControllerInfo info;
    public final int opcode;

    public MediaItemsAsyncFunction(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, Object obj, int i) {
        this.opcode = i;
        this.impl = mediaSessionImpl;
        this.info = controllerInfo;
        this.argument = obj;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        // Opcode 0 expects its input to be a MediaItemsWithStartPosition; every other opcode
        // expects a List of items.
        switch (this.opcode) {
            case 0:
                return MediaSessionStub.handleMediaItemsWithStartPosition(this.impl, this.info, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.argument, (MediaSession.MediaItemsWithStartPosition) obj);
            default:
                return MediaSessionStub.handleMediaItems(this.impl, this.info, (MediaSessionStub.MediaItemPlayerTask) this.argument, (List) obj);
        }
    }
}
