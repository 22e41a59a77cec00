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
        // kind selects which ExoPlayerManager callback runs with value; any kind other than 0 to 3
        // runs retryInitializeSecond.
        switch (kind) {
            case 0:
                ExoPlayerManager.onLiveEndedRecovery(manager, value);
                break;
            case 1:
                ExoPlayerManager$initialize$5.retryInitializeFourth(manager, value);
                break;
            case 2:
                ExoPlayerManager$initialize$5.retryInitializeFirst(manager, value);
                break;
            case 3:
                ExoPlayerManager$initialize$5.retryInitializeThird(manager, value);
                break;
            default:
                ExoPlayerManager$initialize$5.retryInitializeSecond(manager, value);
                break;
        }
    }
}
