/*
 * Wraps a legacy library stub as a Guava AsyncFunction so that a LibraryResult future can be
 * chained into another future. apply() casts its input to LibraryResult and returns the future
 * produced by the stub's transformer for the opcode.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

// Transforms a library result asynchronously, selected by opcode.
public final class LibraryResultAsyncFunction implements AsyncFunction {
    public final int opcode;
    public final MediaLibraryServiceLegacyStub stub;

    public LibraryResultAsyncFunction(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, int i) {
        this.opcode = i;
        this.stub = mediaLibraryServiceLegacyStub;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        // Only opcode 0 has its own transformer; every other value uses the default one.
        switch (this.opcode) {
            case 0:
                return MediaLibraryServiceLegacyStub.transformLibraryResultOpcode0(this.stub, (LibraryResult) obj);
            default:
                return MediaLibraryServiceLegacyStub.transformLibraryResultDefault(this.stub, (LibraryResult) obj);
        }
    }
}
