/*
 * Carries a string id and LibraryParams and, run against a library session, returns the result of
 * one of two MediaSessionStub routines chosen by type. It shares the cast and dispatch pattern of
 * the other library session tasks.
 */
package androidx.media3.session;

public final class LibrarySessionTask implements MediaSessionStub.SessionTask {
    public final int type;
    public final String id;
    public final MediaLibraryService.LibraryParams params;

    public LibrarySessionTask(String id, int type, MediaLibraryService.LibraryParams params) {
        this.type = type;
        this.id = id;
        this.params = params;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        String str = this.id;
        MediaLibraryService.LibraryParams libraryParams = this.params;
        // A non-library MediaSessionImpl throws ClassCastException here, before the switch.
        MediaLibrarySessionImpl mediaLibrarySessionImpl = (MediaLibrarySessionImpl) mediaSessionImpl;
        switch (this.type) {
            case 0:
                // Only type 0 reaches j0. Any other value reaches m0 with the same arguments.
                return MediaSessionStub.j0(str, libraryParams, mediaLibrarySessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.m0(str, libraryParams, mediaLibrarySessionImpl, controllerInfo, i);
        }
    }
}
