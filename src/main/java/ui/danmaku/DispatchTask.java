/*
 * Runs one of two steps chosen by kind. Kind 0 sorts a List payload into an array and posts a kind
 * 1 task to the scheduler's main handler, carrying arg unchanged. Kind 1, on the main thread,
 * installs the array through setDanmakus only if arg still equals the scheduler's generation.
 */
package ui.danmaku;

import java.util.List;

/**
 * 按 kind 分派的多用途 Runnable
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object payload;

    public DispatchTask(Object target, int arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the other constructor, with payload and arg in swapped parameter
     * order.
     */
    public DispatchTask(Object target, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // 排序后投递到主线程
                DanmakuScheduler s = (DanmakuScheduler) target;
                DanmakuItem[] arr = DanmakuScheduler.toSortedArray((List<DanmakuItem>) payload);
                s.mainHandler.post(new DispatchTask(s, arg, arr, 1));
                break;
            }
            case 1: { // main thread handoff
                DanmakuScheduler s = (DanmakuScheduler) target;
                DanmakuItem[] arr = (DanmakuItem[]) payload;
                if (s.generation.get() == arg) s.setDanmakus(arr);
                break;
            }
        }
    }
}
