/*
 * A Runnable that binds a manager and a url when it is built and, when run, passes both to one
 * static handler chosen by kind.
 */
package com.example.selrenix.exoplayer;

public final class ExoPlayerRunnable implements Runnable {
    public final int kind;
    public final ExoPlayerManager manager;
    public final String url;

    /**
     * The fields are final, so one instance takes the same branch every time it runs. The url goes
     * to the handler unchanged.
     */
    public ExoPlayerRunnable(ExoPlayerManager manager, String url, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.url = url;
    }

    @Override
    public final void run() {
        // kind 0 recovers an ended live stream; every other kind is one of the retries, which all
        // initialize again with url.
        switch (kind) {
            case 0:
                ExoPlayerManager.onLiveEndedRecovery(manager, url);
                break;
            // Cases 1, 2 and 3 make the same call as default, so any kind other than 0 gives the
            // same result.
            case 1:
                PlayerListener.retryInitialize(manager, url);
                break;
            case 2:
                PlayerListener.retryInitialize(manager, url);
                break;
            case 3:
                PlayerListener.retryInitialize(manager, url);
                break;
            default:
                PlayerListener.retryInitialize(manager, url);
                break;
        }
    }
}
