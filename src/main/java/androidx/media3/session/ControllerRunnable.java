/*
 * Runs one of two static routines on a held MediaControllerHolder and MediaController when posted
 * as a Runnable. Type 0 goes through MediaController.Builder and any other value goes through
 * MediaControllerHolder.
 */
package androidx.media3.session;

public final class ControllerRunnable implements Runnable {
    public final int type;
    public final MediaControllerHolder holder;
    public final MediaController controller;

    public ControllerRunnable(MediaControllerHolder holder, MediaController controller, int type) {
        this.type = type;
        this.holder = holder;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only type 0 reaches the Builder routine. Every other value, negative or large, falls to
        // the holder routine.
        switch (this.type) {
            case 0:
                MediaController.Builder.a(this.holder, this.controller);
                break;
            default:
                MediaControllerHolder.b(this.holder, this.controller);
                break;
        }
    }
}
