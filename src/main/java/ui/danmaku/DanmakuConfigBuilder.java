/*
 * Collects mutable settings that a DanmakuConfig copies when it is passed to that class's
 * constructor. A fresh builder carries the defaults that DanmakuConfig.DEFAULT is made from, so a
 * caller can set only the fields it needs and keep the rest as assigned here.
 */
package ui.danmaku;

import android.graphics.Typeface;

/**
 * 弹幕配置构建器
 */
public final class DanmakuConfigBuilder {
    public long durationMs;
    public long staticDurationMs;
    public float textSizeSp;
    public Typeface typeface;
    public boolean fakeBold;
    public float transparency;
    public int strokeStyle;
    public float strokeRatio;
    public int maxDanmakuCount;
    public int maxScrollLines;
    public int maxTopLines;
    public int maxBottomLines;
    public float displayArea;
    public float lineHeightRatio;
    public boolean scrollVisible;
    public boolean topVisible;
    public boolean bottomVisible;
    public boolean reverseScrollVisible;
    public boolean scrollOverlap;
    public boolean topOverlap;
    public boolean bottomOverlap;
    public boolean reverseOverlap;
    public float scrollGapRatio;
    public long offsetMs;
    public boolean specialVisible;
    public boolean advancedVisible;
    public int colorMode;

    public DanmakuConfigBuilder() {
        durationMs = 8000L;
        staticDurationMs = 5000L;
        textSizeSp = 14.0f;
        // A null typeface is stored as it is; the config copies the null unchanged.
        typeface = null;
        fakeBold = false;
        transparency = 0.0f;
        strokeStyle = 2;
        strokeRatio = 0.12f;
        maxDanmakuCount = 150;
        maxScrollLines = 0;
        maxTopLines = 0;
        maxBottomLines = 0;
        displayArea = 0.5f;
        lineHeightRatio = 1.4f;
        // In shouldRender these toggles gate item types: scrollVisible gates 1, specialVisible gates 7,
        // reverseScrollVisible gates 6, bottomVisible gates 4 and topVisible gates 5.
        scrollVisible = true;
        topVisible = true;
        bottomVisible = true;
        reverseScrollVisible = true;
        // The overlap flags all start false, and every visibility flag starts true, so by default
        // shouldRender lets types 1, 4, 5, 6 and 7 through.
        scrollOverlap = false;
        topOverlap = false;
        bottomOverlap = false;
        reverseOverlap = false;
        scrollGapRatio = 0.0f;
        // With offsetMs 0 the scheduler windows on the raw player position.
        offsetMs = 0;
        specialVisible = true;
        advancedVisible = true;
        colorMode = 1;
    }
}
