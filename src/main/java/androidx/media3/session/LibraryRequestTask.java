/*
 * Holds a string id, two ints and LibraryParams for a library request, and when run against a
 * session hands them to one of two MediaSessionStub routines chosen by type. Whatever the routine
 * returns comes back from run unchanged.
 */
package androidx.media3.session;

public final class LibraryRequestTask implements MediaSessionStub.SessionTask {
    public final int type;
    public final String id;
    public final int firstNumber;
    public final int secondNumber;
    public final MediaLibraryService.LibraryParams params;

    public LibraryRequestTask(String id, int firstNumber, int secondNumber, MediaLibraryService.LibraryParams params, int type) {
        this.type = type;
        this.id = id;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.params = params;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        String str = this.id;
        // The session must be a MediaLibrarySessionImpl, and the cast happens before any branch is
        // chosen.
        MediaLibrarySessionImpl mediaLibrarySessionImpl = (MediaLibrarySessionImpl) mediaSessionImpl;
        int first = this.firstNumber;
        int second = this.secondNumber;
        MediaLibraryService.LibraryParams libraryParams = this.params;
        switch (this.type) {
            case 0:
                // firstNumber and secondNumber keep their order in the call, so swapping them at
                // construction would compile but reverse their meaning.
                return MediaSessionStub.d0(str, first, second, libraryParams, mediaLibrarySessionImpl, controllerInfo, i);
            default:
                // Any type other than 0 reaches o0, with arguments identical to d0's.
                return MediaSessionStub.o0(str, first, second, libraryParams, mediaLibrarySessionImpl, controllerInfo, i);
        }
    }
}
