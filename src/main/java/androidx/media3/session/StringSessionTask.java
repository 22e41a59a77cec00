/*
 * Carries one string id and, run against a library session, returns the result of one of two
 * MediaSessionStub routines chosen by type.
 */
package androidx.media3.session;

public final class StringSessionTask implements MediaSessionStub.SessionTask {
    public final int type;
    public final String id;

    public StringSessionTask(String id, int type) {
        this.type = type;
        this.id = id;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        String str = this.id;
        // The session is cast to MediaLibrarySessionImpl before the switch, so a plain session
        // fails regardless of type.
        MediaLibrarySessionImpl mediaLibrarySessionImpl = (MediaLibrarySessionImpl) mediaSessionImpl;
        switch (this.type) {
            case 0:
                return MediaSessionStub.P(str, mediaLibrarySessionImpl, controllerInfo, i);
            // Only type 0 reaches P. Any other value reaches K0.
            default:
                return MediaSessionStub.K0(str, mediaLibrarySessionImpl, controllerInfo, i);
        }
    }
}
