/*
 * Bundles a MediaSessionStub and an IBinder into a Runnable that later calls one of two static
 * MediaSessionStub routines on that pair, chosen by the stored type.
 */
package androidx.media3.session;

import android.os.IBinder;

public final class BinderRunnable implements Runnable {
    public final int type;
    public final MediaSessionStub stub;
    public final IBinder binder;

    public BinderRunnable(MediaSessionStub stub, IBinder binder, int type) {
        this.type = type;
        this.stub = stub;
        this.binder = binder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any nonzero type takes this branch, not just 1. Only 0 reaches f1.
        if (this.type != 0) {
            MediaSessionStub.V(this.stub, this.binder);
        } else {
            MediaSessionStub.f1(this.stub, this.binder);
        }
    }
}
