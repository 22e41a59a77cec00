package ui.danmaku.timing;

import android.os.SystemClock;

/**
 * 弹幕渲染时钟：把播放位置按真实流逝时间和倍速向前推进。读写都在 DanmakuView.frameLock 下。
 */
public final class FrameClock {
    // 已开始渲染（startRendering 之后，stopRendering 之前）
    public boolean active;
    // 暂停：位置停在 positionMs
    public boolean idle;
    // 位置基准及其对应的时刻
    public long positionMs;
    public long resumedAtNanos;
    public float speed = 1f;

    /**
     * While running, the position advances from positionMs by the time elapsed since
     * resumedAtNanos, times the speed.
     */
    public long now() {
        if (!active || idle) return positionMs;
        return positionMs + (long) ((SystemClock.elapsedRealtimeNanos() - resumedAtNanos) / 1_000_000L * speed);
    }

    public void rebase(long position) {
        positionMs = position;
        resumedAtNanos = SystemClock.elapsedRealtimeNanos();
    }
}
