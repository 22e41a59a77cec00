package ui.danmaku;

import android.graphics.Typeface;

/**
 * 弹幕配置构建器
 */
public final class DanmakuConfigBuilder {
    public long fadeDurationMs;
    public long displayDurationMs;
    public float textSize;
    public Typeface typeface;
    public boolean outlined;
    public float shadowRadius;
    public int maxLines;
    public float lineSpacing;
    public int alphaValue;
    public int scrollMode;
    public int alignMode;
    public int stackMode;
    public float overlapRatio;
    public float lineScale;
    public boolean scrollEnabled;
    public boolean fillEnabled;
    public boolean strokeEnabled;
    public boolean shadowEnabled;
    public boolean blurEnabled;
    public boolean topEnabled;
    public boolean bottomEnabled;
    public boolean reverseEnabled;
    public float paddingRatio;
    public long delayMs;
    public boolean visible;
    public boolean drawEnabled;
    public int mode;

    /**
     * These defaults are copied field by field into DanmakuConfig. Changing the builder afterwards
     * does not affect a config that was already built.
     */
    public DanmakuConfigBuilder() {
        fadeDurationMs = 8000L;
        displayDurationMs = 5000L;
        textSize = 14.0f;
        typeface = null;
        outlined = false;
        shadowRadius = 0.0f;
        maxLines = 2;
        lineSpacing = 0.12f;
        // This value also caps findDanmakus at 12 times its value, clamped to 300 to 2400. The
        // default 150 gives 1800.
        alphaValue = 150;
        scrollMode = 0;
        alignMode = 0;
        stackMode = 0;
        overlapRatio = 0.5f;
        lineScale = 1.4f;
        // In shouldRender these toggles gate item types: scrollEnabled gates 1, visible gates 7,
        // shadowEnabled gates 6, strokeEnabled gates 4 and fillEnabled gates 5.
        scrollEnabled = true;
        fillEnabled = true;
        strokeEnabled = true;
        shadowEnabled = true;
        blurEnabled = false;
        topEnabled = false;
        bottomEnabled = false;
        reverseEnabled = false;
        paddingRatio = 0.0f;
        // This value is subtracted from the player position, so a positive value shows each item
        // later.
        delayMs = 0;
        visible = true;
        drawEnabled = true;
        mode = 1;
    }
}
