package task;

import ui.danmaku.DanmakuScheduler;

/**
 * 按 kind 分派的 Runnable
 */
public final class UpdateRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public UpdateRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: { // 弹幕调度器的定时更新
                DanmakuScheduler s = (DanmakuScheduler) target;
                // Extends the window as playback advances, then posts the next update.
                s.updateFromPlayer(false);
                s.scheduleUpdate();
                break;
            }
        }
    }
}
