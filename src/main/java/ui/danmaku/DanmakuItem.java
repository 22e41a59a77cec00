package ui.danmaku;

import sorting.TimeComparator;

import android.graphics.LinearGradient;

/**
 * 弹幕数据项
 */
public final class DanmakuItem {
    public final long timeMs;
    public final long delayMs;        // 高级弹幕（类型 7）的显示时长
    public final String text;
    public final int type;            // 1 滚动，4 底部，5 顶部，6 逆向，7 高级
    public final int duration;        // 颜色 ARGB
    public final float textSize;
    public final int mode;
    public int color;
    public final float shadowRadius;  // 类型 7 的位置：画面宽度的比例
    public final float shadowDy;      // 类型 7 的位置：画面高度的比例
    public int drawState = 0;         // 特效：1 气泡，2 徽章，4 波浪，8 爱心
    public int index = -1;            // 所在轨道，-1 未分配，-2 无空轨道
    public int layer;                 // 特效色相 0..11
    public long lastDrawTime = -1L;
    /**
     * The measure tasks write this value off the main thread. DanmakuDrawTask writes it before it
     * takes drawLock.
     */
    public float measuredWidth;
    public int[] colors;              // 渐变色
    public LinearGradient gradient;
    public boolean hasShadow;
    public int tag = -1;
    public float strokeWidth;
    public String fontFamily;         // 徽章头像 URL
    public String label;              // 徽章名字

    /**
     * findDanmakus binary-searches the sorted array on timeMs, so this comparator must order items
     * by ascending timeMs.
     */
    public static final TimeComparator TIME_COMPARATOR = new TimeComparator(2);

    public DanmakuItem(String text, long timeMs, float shadowRadius, float shadowDy,
                int duration, float textSize, long delayMs) {
        this.text = text;
        this.timeMs = timeMs;
        // Type 7 and mode 2 mean shouldRender shows these items only when both config.specialVisible and
        // config.advancedVisible are true.
        this.type = 7;
        this.duration = duration;
        this.textSize = textSize;
        this.mode = 2;
        this.shadowRadius = shadowRadius;
        this.shadowDy = shadowDy;
        this.delayMs = delayMs;
    }

    // 最后一个参数不被使用，delayMs 固定为 0
    public DanmakuItem(String text, long timeMs, int type, int duration, float textSize, int delayMs) {
        this.text = text;
        this.timeMs = timeMs;
        this.type = type;
        this.duration = duration;
        this.textSize = textSize;
        // Mode 0 always passes the mode check in shouldRender, so only type decides whether the
        // item is shown.
        this.mode = 0;
        this.shadowRadius = 0;
        this.shadowDy = 0;
        this.delayMs = 0;
    }
}
