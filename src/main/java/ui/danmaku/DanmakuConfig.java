package ui.danmaku;

import android.graphics.Typeface;

/**
 * 弹幕视图配置，由 DanmakuConfigBuilder 构建的不可变对象
 */
public final class DanmakuConfig {
    /**
     * Fields are final, but typeface is shared with the builder by reference.
     */
    public final long fadeDurationMs;      // 滚动弹幕横穿画面的时长
    public final long displayDurationMs;   // 顶部/底部弹幕的停留时长
    public final float textSize;           // sp
    public final Typeface typeface;
    public final boolean outlined;         // 粗体
    public final float shadowRadius;       // 透明度（1 - 不透明度）
    public final int maxLines;             // 描边样式：2 描边，0 无
    public final float lineSpacing;        // 描边宽度（相对字号）
    public final int alphaValue;           // 同屏弹幕上限
    public final int scrollMode;           // 滚动/顶部/底部的最大行数，0 不限
    public final int alignMode;
    public final int stackMode;
    public final float overlapRatio;       // 显示区域（画面高度的比例）
    public final float lineScale;          // 行高（相对字号）
    /**
     * These gate items by type in DanmakuScheduler.shouldRender. An item of any other type is
     * never shown.
     */
    public final boolean scrollEnabled;
    public final boolean fillEnabled;
    public final boolean strokeEnabled;
    public final boolean shadowEnabled;
    public final boolean blurEnabled;      // 滚动/顶部/底部/逆向轨道满时允许重叠
    public final boolean topEnabled;
    public final boolean bottomEnabled;
    public final boolean reverseEnabled;
    public final float paddingRatio;       // 同一轨道前后滚动弹幕的间隔（相对字号）
    public final boolean visible;
    public final boolean drawEnabled;
    public final int mode;                 // 彩色模式：1 普通，2 随机，3 渐变
    /**
     * The scheduler subtracts this from the player position before choosing the time window.
     */
    public final long delayMs;

    /**
     * This is the scheduler's starting config. It holds exactly the builder's defaults, for
     * example alphaValue 150 and delayMs 0.
     */
    public static final DanmakuConfig DEFAULT = new DanmakuConfig(new DanmakuConfigBuilder());

    /**
     * A new builder field reaches the config only if it is declared and copied here too.
     */
    public DanmakuConfig(DanmakuConfigBuilder b) {
        this.fadeDurationMs = b.fadeDurationMs;
        this.displayDurationMs = b.displayDurationMs;
        this.textSize = b.textSize;
        this.typeface = b.typeface;
        this.outlined = b.outlined;
        this.shadowRadius = b.shadowRadius;
        this.maxLines = b.maxLines;
        this.lineSpacing = b.lineSpacing;
        this.alphaValue = b.alphaValue;
        this.scrollMode = b.scrollMode;
        this.alignMode = b.alignMode;
        this.stackMode = b.stackMode;
        this.overlapRatio = b.overlapRatio;
        this.lineScale = b.lineScale;
        this.scrollEnabled = b.scrollEnabled;
        this.fillEnabled = b.fillEnabled;
        this.strokeEnabled = b.strokeEnabled;
        this.shadowEnabled = b.shadowEnabled;
        this.blurEnabled = b.blurEnabled;
        this.topEnabled = b.topEnabled;
        this.bottomEnabled = b.bottomEnabled;
        this.reverseEnabled = b.reverseEnabled;
        this.paddingRatio = b.paddingRatio;
        this.visible = b.visible;
        this.drawEnabled = b.drawEnabled;
        this.mode = b.mode;
        this.delayMs = b.delayMs;
    }
}
