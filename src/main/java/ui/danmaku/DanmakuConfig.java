/*
 * Holds one snapshot of the danmaku display settings, copied field by field from a
 * DanmakuConfigBuilder. Every field is final, so later changes to the builder have no effect on a
 * config already built; the Typeface is shared by reference, not copied. The scheduler keeps one
 * config, passes it to the view with setConfig, and reads it in findDanmakus and shouldRender.
 */
package ui.danmaku;

import android.graphics.Typeface;

/**
 * 弹幕视图配置，由 DanmakuConfigBuilder 构建的不可变对象
 */
public final class DanmakuConfig {
    public final long durationMs;          // 滚动弹幕横穿画面的时长
    public final long staticDurationMs;    // 顶部/底部弹幕的停留时长
    public final float textSizeSp;
    public final Typeface typeface;
    public final boolean fakeBold;
    public final float transparency;
    public final int strokeStyle;          // 描边样式：2 描边，0 无
    public final float strokeRatio;        // 描边宽度（相对字号）
    /**
     * findDanmakus multiplies this by 12 and clamps the result to bound how many items one window
     * load returns.
     */
    public final int maxDanmakuCount;      // 同屏弹幕上限
    public final int maxScrollLines;       // 滚动/顶部/底部的最大行数，0 不限
    public final int maxTopLines;
    public final int maxBottomLines;
    public final float displayArea;        // 显示区域（画面高度的比例）
    public final float lineHeightRatio;
    public final boolean scrollVisible;
    public final boolean topVisible;
    public final boolean bottomVisible;
    public final boolean reverseScrollVisible;
    public final boolean scrollOverlap;    // 滚动/顶部/底部/逆向轨道满时允许重叠
    public final boolean topOverlap;
    public final boolean bottomOverlap;
    public final boolean reverseOverlap;
    public final float scrollGapRatio;     // 同一轨道前后滚动弹幕的间隔（相对字号）
    public final boolean specialVisible;
    public final boolean advancedVisible;
    public final int colorMode;            // 彩色模式：1 普通，2 随机，3 渐变
    /**
     * Subtracted from the player position before windowing, so with offsetMs 2000 a player
     * position of 10000 ms is treated as 8000 ms.
     */
    public final long offsetMs;

    /**
     * This is the scheduler's starting config. It holds exactly the builder's defaults, for
     * example maxDanmakuCount 150 and offsetMs 0.
     */
    public static final DanmakuConfig DEFAULT = new DanmakuConfig(new DanmakuConfigBuilder());

    /**
     * Takes the builder's values as they are with no range check, so a negative count or ratio
     * passes through unchanged.
     */
    public DanmakuConfig(DanmakuConfigBuilder b) {
        this.durationMs = b.durationMs;
        this.staticDurationMs = b.staticDurationMs;
        this.textSizeSp = b.textSizeSp;
        this.typeface = b.typeface;
        this.fakeBold = b.fakeBold;
        this.transparency = b.transparency;
        this.strokeStyle = b.strokeStyle;
        this.strokeRatio = b.strokeRatio;
        this.maxDanmakuCount = b.maxDanmakuCount;
        this.maxScrollLines = b.maxScrollLines;
        this.maxTopLines = b.maxTopLines;
        this.maxBottomLines = b.maxBottomLines;
        this.displayArea = b.displayArea;
        this.lineHeightRatio = b.lineHeightRatio;
        this.scrollVisible = b.scrollVisible;
        this.topVisible = b.topVisible;
        this.bottomVisible = b.bottomVisible;
        this.reverseScrollVisible = b.reverseScrollVisible;
        this.scrollOverlap = b.scrollOverlap;
        this.topOverlap = b.topOverlap;
        this.bottomOverlap = b.bottomOverlap;
        this.reverseOverlap = b.reverseOverlap;
        this.scrollGapRatio = b.scrollGapRatio;
        this.specialVisible = b.specialVisible;
        this.advancedVisible = b.advancedVisible;
        this.colorMode = b.colorMode;
        this.offsetMs = b.offsetMs;
    }
}
