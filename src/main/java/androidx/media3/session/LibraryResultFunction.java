/*
 * Adapts a library callback into a Guava AsyncFunction so it can be chained after another future.
 * When the earlier future yields a LibraryResult, apply combines it with the captured controller,
 * session, id and params and returns the future that MediaLibrarySession.Callback.b produces.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

public final class LibraryResultFunction implements AsyncFunction {
    public final MediaSession.ControllerInfo controllerInfo;
    public final MediaLibraryService.MediaLibrarySession session;
    public final String id;
    public final MediaLibraryService.LibraryParams params;

    public LibraryResultFunction(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo controllerInfo, String id, MediaLibraryService.LibraryParams params) {
        this.controllerInfo = controllerInfo;
        this.session = session;
        this.id = id;
        this.params = params;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
        MediaLibraryService.MediaLibrarySession mediaLibrarySession = this.session;
        String str = this.id;
        MediaLibraryService.LibraryParams libraryParams = this.params;
        // Argument order differs from the constructor's: controllerInfo precedes session here,
        // while the constructor takes session first.
        return MediaLibraryService.MediaLibrarySession.Callback.b(controllerInfo, mediaLibrarySession, str, libraryParams, (LibraryResult) obj);
    }
}
