/*
 * Pairs a future with a legacy browser result. When run, one of three
 * MediaLibraryServiceLegacyStub helpers moves the future's outcome into the result. The opcode,
 * fixed at construction, picks the helper.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

import com.google.common.util.concurrent.ListenableFuture;

// Delivers a future's outcome to a legacy browser result, selected by opcode.
public final class LibraryServiceResultTask implements Runnable {
    public final int opcode;
    public final ListenableFuture future;
    public final MediaBrowserServiceCompat.Result result;

    public LibraryServiceResultTask(ListenableFuture listenableFuture, MediaBrowserServiceCompat.Result result, int i) {
        this.opcode = i;
        this.future = listenableFuture;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Opcodes 0 and 1 are distinct; any other value takes the default helper. The task holds
        // only the two references, so running it twice passes the same pair again.
        switch (this.opcode) {
            case 0:
                MediaLibraryServiceLegacyStub.deliverResultOpcode0(this.future, this.result);
                break;
            case 1:
                MediaLibraryServiceLegacyStub.deliverResultOpcode1(this.future, this.result);
                break;
            default:
                MediaLibraryServiceLegacyStub.deliverResultDefault(this.future, this.result);
                break;
        }
    }
}
