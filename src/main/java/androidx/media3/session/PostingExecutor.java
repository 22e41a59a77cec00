/*
 * Implements Executor by handing each submitted Runnable to a static routine tied to one of eight
 * owner objects, selected by type. The target must be the class that its type's branch casts to,
 * or execute throws ClassCastException on first use.
 */
package androidx.media3.session;

import java.util.concurrent.Executor;

public final class PostingExecutor implements Executor {
    public final int type;
    public final Object target;

    public PostingExecutor(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Codes 0 to 6 name specific owners. Every other value treats the target as a
        // MediaSessionStub.
        switch (this.type) {
            case 0:
                MediaControllerHolder.a((MediaControllerHolder) this.target, runnable);
                break;
            case 1:
                MediaLibraryServiceLegacyStub.g((MediaLibraryServiceLegacyStub) this.target, runnable);
                break;
            case 2:
                MediaLibrarySessionImpl.q0((MediaLibrarySessionImpl) this.target, runnable);
                break;
            case 3:
                MediaNotificationManager.c((MediaNotificationManager) this.target, runnable);
                break;
            case 4:
                MediaSessionImpl.Z((MediaSessionImpl) this.target, runnable);
                break;
            case 5:
                MediaSessionLegacyStub.d((MediaSessionLegacyStub) this.target, runnable);
                break;
            case 6:
                MediaSessionServiceLegacyStub.b((MediaSessionServiceLegacyStub) this.target, runnable);
                break;
            default:
                MediaSessionStub.i1((MediaSessionStub) this.target, runnable);
                break;
        }
    }
}
