/*
 * Captures a string id, an int and LibraryParams for media-library notifications and sends them
 * either through a session controller callback or to the browser side of a controller. The session
 * path ignores type. The controller path uses it to pick between two MediaControllerStub routines.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class LibraryParamsTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final int type;
    public final String id;
    public final int number;
    public final MediaLibraryService.LibraryParams params;

    /**
     * The constructor takes the int number first and the type third, unlike the field order.
     */
    public LibraryParamsTask(int number, String id, int type, MediaLibraryService.LibraryParams params) {
        this.type = type;
        this.id = id;
        this.number = number;
        this.params = params;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // No switch, so type has no effect when run through the session callback.
        MediaLibrarySessionImpl.h0(this.id, this.number, this.params, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        String str = this.id;
        int value = this.number;
        MediaLibraryService.LibraryParams libraryParams = this.params;
        // The controller passed in must be a MediaBrowserImplBase. The cast runs before the
        // switch, so a plain controller throws ClassCastException whatever the type.
        MediaBrowserImplBase mediaBrowserImplBase = (MediaBrowserImplBase) mediaControllerImplBase;
        switch (this.type) {
            case 0:
                // Only type 0 reaches T. Any other value reaches r with the same three arguments.
                MediaControllerStub.T(str, value, libraryParams, mediaBrowserImplBase);
                break;
            default:
                MediaControllerStub.r(str, value, libraryParams, mediaBrowserImplBase);
                break;
        }
    }
}
