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
        // kind selects which ExoPlayerManager/PlayerListener callback runs with value; any kind other
        // than 0 to 3 runs retryInitializeSecond.
        switch (kind) {
            case 0:
                ExoPlayerManager.onLiveEndedRecovery(manager, value);
                break;
            case 1:
                PlayerListener.retryInitializeFourth(manager, value);
                break;
            case 2:
                PlayerListener.retryInitializeFirst(manager, value);
                break;
            case 3:
                PlayerListener.retryInitializeThird(manager, value);
                break;
            default:
                PlayerListener.retryInitializeSecond(manager, value);
                break;
        }
    }
}
