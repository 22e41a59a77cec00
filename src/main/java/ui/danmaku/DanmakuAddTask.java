/*
 * Measures text widths for a batch of items and files each one into the view's itemsByTime map,
 * grouped by timeMs. Widths are computed before drawLock is taken, so measuring does not hold the
 * lock. Only the map insertion runs under the lock, and it first checks the view's generation,
 * dropping the whole batch if it no longer matches the value the task was built with. A redraw is
 * posted only while the view's clock is active and not idle.
 */
package ui.danmaku;

import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures a batch of items on the render thread and adds them to the view's itemsByTime.
 */
public final class DanmakuAddTask implements Runnable {
    public final int taskType;
    public final View view;
    public final ArrayList<DanmakuItem> danmakus;
    public final float defaultSize;
    public final int generation;

    public DanmakuAddTask(View view, ArrayList<DanmakuItem> danmakus, float defaultSize, int generation,
                          int taskType) {
        this.taskType = taskType;
        this.view = view;
        this.danmakus = danmakus;
        this.defaultSize = defaultSize;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Only taskType 0 does any work; any other value makes run a no-op.
        switch (taskType) {
            case 0: {
                DanmakuView view = (DanmakuView) this.view;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int i = 0; i < danmakus.size(); i++) {
                    DanmakuItem item = danmakus.get(i);
                    // Items with no positive textSize use defaultSize as it is; the others go
                    // through view.scaleTextSize.
                    float size = item.textSize > 0 ? view.scaleTextSize(item.textSize) : defaultSize;
                    paint.setTextSize(size);
                    item.measuredWidth = view.measureText(paint, item, size);
                }
                synchronized (view.drawLock) {
                    // 视图已换代则丢弃本批结果
                    if (view.generation.get() != generation) return;
                    for (int j = 0; j < danmakus.size(); j++) {
                        DanmakuItem item = danmakus.get(j);
                        List<DanmakuItem> timeGroup = view.itemsByTime.get(item.timeMs);
                        if (timeGroup == null) {
                            timeGroup = new ArrayList<>();
                            view.itemsByTime.put(item.timeMs, timeGroup);
                        }
                        timeGroup.add(item);
                    }
                }
                if (view.clock.active && !view.clock.idle) {
                    view.postInvalidateOnAnimation();
                }
                break;
            }
        }
    }
}
