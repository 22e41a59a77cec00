/*
 * Keeps four untyped slots whose meaning depends on which interface method is called. The Consumer
 * path reads them as a legacy subscribe callback, parent id, list and params. The remote session
 * path reads a controller, progress listener, command and Bundle. u.k's a reads a Handler, A1_2,
 * legacy controller and token. Each method casts all four slots, so an instance only works through
 * the interface its constructor arguments were arranged for.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import androidx.media3.common.util.Consumer;
import androidx.media3.session.legacy.MediaControllerCompat;
import androidx.media3.session.legacy.MediaSessionCompat;

import java.util.List;

public final class SubscribeTask implements Consumer, MediaControllerImplBase.RemoteSessionTask, u.k {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public SubscribeTask(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Passes the listener it receives last, after the four captured values, to
        // SubscribeCallback.a.
        MediaBrowserImplLegacy.SubscribeCallback.a((MediaBrowserImplLegacy.SubscribeCallback) this.first, (String) this.second, (List) this.third, (MediaLibraryService.LibraryParams) this.fourth, (MediaBrowser.Listener) obj);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // IMediaSession and its int follow the four slots in the call to x0.
        MediaControllerImplBase.x0((MediaControllerImplBase) this.first, (MediaController.ProgressListener) this.second, (SessionCommand) this.third, (Bundle) this.fourth, iMediaSession, i);
    }

    @Override // u.k
    public final Object a(u.j_2 completer) {
        // The completer is appended after the four cast slots, and SessionToken.c's return value
        // is returned unchanged.
        return SessionToken.c((Handler) this.first, (A1_2) this.second, (MediaControllerCompat) this.third, (MediaSessionCompat.Token) this.fourth, completer);
    }
}
