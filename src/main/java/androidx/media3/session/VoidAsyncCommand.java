/*
 * Supplies an AsyncCommand with no work to do. run() returns an already-completed void future from
 * Guava, so anything chained on it proceeds at once.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

// Async command that completes immediately.
public final class VoidAsyncCommand implements ConnectedControllersManager.AsyncCommand {
    public VoidAsyncCommand() {
    }

    @Override // androidx.media3.session.ConnectedControllersManager.AsyncCommand
    public final ListenableFuture run() {
        return Futures.immediateVoidFuture();
    }
}
