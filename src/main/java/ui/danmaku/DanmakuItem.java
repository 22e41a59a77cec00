package ui.danmaku;

import sorting.TimeComparator;

import android.graphics.LinearGradient;

/**
 * 弹幕数据项
 */
public final class DanmakuItem {
    public final long timeMs;
    public final long durationMs;     // 高级弹幕（类型 7）的显示时长
    public final String text;
    public final int type;            // 1 滚动，4 底部，5 顶部，6 逆向，7 高级
    public final int textColor;
    public final float textSize;
    public final int mode;
    public int color;
    public final float xRatio;        // 类型 7 的位置：画面宽度的比例
    public final float yRatio;        // 类型 7 的位置：画面高度的比例
    public int effectType = 0;        // 特效：1 气泡，2 徽章，4 波浪，8 爱心
    public int index = -1;            // 所在轨道，-1 未分配，-2 无空轨道
    public int effectLayer;           // 特效色相 0..11
    public long lastDrawTime = -1L;
    /**
     * The measure tasks write this value off the main thread. DanmakuAddTask writes it before it
     * takes drawLock.
     */
    public float measuredWidth;
    public int[] gradientColors;
    public LinearGradient gradient;
    public boolean hasShadow;
    public int tag = -1;
    public float strokeWidth;
    public String imageUrl;           // 徽章头像 URL
    public String effectLabel;        // 徽章名字

    /**
     * findDanmakus binary-searches the sorted array on timeMs, so this comparator must order items
     * by ascending timeMs.
     */
    public static final TimeComparator TIME_COMPARATOR = new TimeComparator(2);

    public DanmakuItem(String text, long timeMs, float xRatio, float yRatio,
                int textColor, float textSize, long durationMs) {
        this.text = text;
        this.timeMs = timeMs;
        // Type 7 and mode 2 mean shouldRender shows these items only when both config.specialVisible and
        // config.advancedVisible are true.
        this.type = 7;
        this.textColor = textColor;
        this.textSize = textSize;
        this.mode = 2;
        this.xRatio = xRatio;
        this.yRatio = yRatio;
        this.durationMs = durationMs;
    }

    // 最后一个参数不被使用，durationMs 固定为 0
    public DanmakuItem(String text, long timeMs, int type, int textColor, float textSize, int durationMs) {
        this.text = text;
        this.timeMs = timeMs;
        this.type = type;
        this.textColor = textColor;
        this.textSize = textSize;
        // Mode 0 always passes the mode check in shouldRender, so only type decides whether the
        // item is shown.
        this.mode = 0;
        this.xRatio = 0;
        this.yRatio = 0;
        this.durationMs = 0;
    }
}
