/*
 * Re-measures the width of every item already stored in the view's itemsByTime map. Items whose
 * own size is not positive use textSize, and the others use the view's scaled size. Unlike
 * DanmakuAddTask, it measures while holding drawLock, so any code synchronized on that lock waits
 * for the whole pass.
 */
package ui.danmaku;

import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class TextMeasureTask implements Runnable {
    public final int taskType;
    public final View view;
    public final float textSize;

    public TextMeasureTask(View view, float textSize, int taskType) {
        this.taskType = taskType;
        this.view = view;
        this.textSize = textSize;
    }

    @Override
    public void run() {
        switch (taskType) {
            // Only taskType 0 does anything; other values return at once.
            case 0: {
                DanmakuView view = (DanmakuView) this.view;
                // A new Paint per run keeps this pass from sharing text size state with other
                // tasks.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // drawLock is held for the whole pass. DanmakuAddTask inserts under the same
                // lock, so itemsByTime does not change during iteration.
                synchronized (view.drawLock) {
                    for (List<DanmakuItem> timeGroup : view.itemsByTime.values()) {
                        int tgSize = timeGroup.size();
                        for (int i = 0; i < tgSize; i++) {
                            DanmakuItem item = timeGroup.get(i);
                            float size = item.textSize > 0 ? view.scaleTextSize(item.textSize) : textSize;
                            paint.setTextSize(size);
                            item.measuredWidth = view.measureText(paint, item, size);
                        }
                    }
                }
                break;
            }
        }
    }
}
