/*
 * Binds a library session, a future, a controller and an int into a Runnable so that handling can
 * be deferred. run() passes all four to one of two MediaLibrarySessionImpl handlers, chosen by
 * opcode.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.ListenableFuture;

// Handles a library future for a controller, selected by opcode.
public final class ControllerInfoRunnable implements Runnable {
    public final int opcode;
    public final ListenableFuture future;
    public final MediaSession.ControllerInfo info;
    public final MediaLibrarySessionImpl impl;
    /**
     * Passed unchanged as the last argument of either handler. It is the constructor's fourth
     * parameter, while the opcode is the fifth.
     */
    public final int index;

    public ControllerInfoRunnable(MediaLibrarySessionImpl mediaLibrarySessionImpl, ListenableFuture listenableFuture, MediaSession.ControllerInfo controllerInfo, int i, int i2) {
        this.opcode = i2;
        this.impl = mediaLibrarySessionImpl;
        this.future = listenableFuture;
        this.info = controllerInfo;
        this.index = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only opcode 0 is distinct; every other value takes the default handler.
        switch (this.opcode) {
            case 0:
                MediaLibrarySessionImpl.handleIntResultOpcode0(this.impl, this.future, this.info, this.index);
                break;
            default:
                MediaLibrarySessionImpl.handleIntResultDefault(this.impl, this.future, this.info, this.index);
                break;
        }
    }
}
