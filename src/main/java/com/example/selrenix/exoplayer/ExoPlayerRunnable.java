package com.example.selrenix.exoplayer;

public final class ExoPlayerRunnable implements Runnable {
    public final int kind;
    public final ExoPlayerManager manager;
    public final String value;

    public ExoPlayerRunnable(ExoPlayerManager exoPlayerManager, String str, int kind) {
        this.kind = kind;
        manager = exoPlayerManager;
        value = str;
    }

    @Override
    public final void run() {
        // kind 0 recovers an ended live stream; every other kind is one of the retries, which all
        // initialize again with value.
        switch (kind) {
            case 0:
                ExoPlayerManager.onLiveEndedRecovery(manager, value);
                break;
            case 1:
                PlayerListener.retryInitialize(manager, value);
                break;
            case 2:
                PlayerListener.retryInitialize(manager, value);
                break;
            case 3:
                PlayerListener.retryInitialize(manager, value);
                break;
            default:
                PlayerListener.retryInitialize(manager, value);
                break;
        }
    }
}
