package ui.danmaku;

import ui.danmaku.timing.FrameClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 弹幕渲染视图
 * <p>
 * addDanmakus 把弹幕放入待测量列表，渲染线程测量后按时间放入 itemsByTime；onDraw 按时钟位置
 * 分类型（滚动 1、底部 4、顶部 5、逆向 6、高级 7）排轨道并绘制，播放时每帧重绘。
 */
public final class DanmakuView extends View {
    // 生命周期（渲染线程、released）
    public final Object renderLock = new Object();
    // 待测量的弹幕 items
    public final Object itemsLock = new Object();
    // 已测量的弹幕 itemsByTime 和轨道状态
    public final Object drawLock = new Object();
    // 时钟
    public final Object frameLock = new Object();

    /**
     * Bumped by every clear, so a measured batch that was started before it is dropped.
     */
    public final AtomicInteger generation = new AtomicInteger();
    public volatile boolean released;
    public final ArrayList<DanmakuItem> items = new ArrayList<>();
    public final TreeMap<Long, List<DanmakuItem>> itemsByTime = new TreeMap<>();
    public final FrameClock clock = new FrameClock();
    public HandlerThread renderThread;
    public Handler renderHandler;

    public volatile DanmakuConfig activeConfig = DanmakuConfig.DEFAULT;
    public volatile boolean drawEnabled = true;
    public float textSizePx;
    public float fontTop;
    public float fontBottom;
    public float lineHeight;
    // 特效在文字上方需要的额外行高（相对字号）
    public float effectHeadroom;

    // 各类轨道中最后放入的弹幕
    public DanmakuItem[] scrollTracks = new DanmakuItem[0];
    public DanmakuItem[] reverseTracks = new DanmakuItem[0];
    public DanmakuItem[] topTracks = new DanmakuItem[0];
    public DanmakuItem[] bottomTracks = new DanmakuItem[0];

    // 文字宽度缓存，键为字号和文字
    public final ConcurrentHashMap<String, Float> textCache = new ConcurrentHashMap<>();
    // 徽章头像：URL 到位图，下载中的 URL
    public final ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> pendingUrls = ConcurrentHashMap.newKeySet();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    public DanmakuView(Context context) {
        super(context);
        setConfig(DanmakuConfig.DEFAULT);
    }

    public float scaleTextSize(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Text width plus the room an effect takes beside the text: the bubble's padding, the badge
     * avatar or the heart.
     */
    public float measureText(Paint p, DanmakuItem item, float size) {
        String key = size + "\u0000" + item.text;
        Float width = textCache.get(key);
        if (width == null) {
            width = p.measureText(item.text);
            textCache.put(key, width);
        }
        switch (item.effectType) {
            case 1: return width + size * 0.8f;
            case 2: case 8: return width + size * 1.2f;
            default: return width;
        }
    }

    public void clearTextCache() {
        textCache.clear();
    }

    public void updateFontMetrics() {
        DanmakuConfig c = activeConfig;
        paint.setTypeface(c.typeface);
        paint.setTextSize(textSizePx);
        Paint.FontMetrics fm = paint.getFontMetrics();
        fontTop = fm.top;
        fontBottom = fm.bottom;
    }

    /**
     * Applies sizes, font and track counts. When the text size changes, the loaded items are
     * measured again on the render thread.
     */
    public void setConfig(DanmakuConfig config) {
        float oldSize = textSizePx;
        synchronized (renderLock) {
            activeConfig = config;
            textSizePx = scaleTextSize(config.textSizeSp);
            updateFontMetrics();
            lineHeight = textSizePx * effectHeadroom
                    + Math.max(fontBottom - fontTop, textSizePx * config.lineHeightRatio);
            layoutScrollTracks();
            layoutTopTracks();
            layoutBottomTracks();
            if (oldSize != textSizePx && renderHandler != null) {
                clearTextCache();
                renderHandler.post(new TextMeasureTask(this, textSizePx, 0));
            }
        }
        postInvalidateOnAnimation();
    }

    // 轨道数：显示区域（displayArea）能容纳的行数，再受各类型的最大行数限制（0 表示不限）
    private int trackCount(float area, int maxLines) {
        int n = lineHeight > 0 ? (int) (getHeight() * area / lineHeight) : 0;
        if (maxLines > 0) n = Math.min(n, maxLines);
        return Math.max(1, n);
    }

    public void layoutScrollTracks() {
        synchronized (drawLock) {
            int n = trackCount(activeConfig.displayArea, activeConfig.maxScrollLines);
            scrollTracks = new DanmakuItem[n];
            reverseTracks = new DanmakuItem[n];
            resetLayout();
        }
    }

    public void layoutTopTracks() {
        synchronized (drawLock) {
            topTracks = new DanmakuItem[trackCount(activeConfig.displayArea, activeConfig.maxTopLines)];
            resetLayout();
        }
    }

    public void layoutBottomTracks() {
        synchronized (drawLock) {
            bottomTracks = new DanmakuItem[trackCount(activeConfig.displayArea, activeConfig.maxBottomLines)];
            resetLayout();
        }
    }

    // 清空轨道分配，之后在画面中的弹幕按时间重新排轨道。调用方持有 drawLock
    private void resetLayout() {
        Arrays.fill(scrollTracks, null);
        Arrays.fill(reverseTracks, null);
        Arrays.fill(topTracks, null);
        Arrays.fill(bottomTracks, null);
        for (List<DanmakuItem> group : itemsByTime.values()) {
            for (DanmakuItem item : group) item.index = -1;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutScrollTracks();
        layoutTopTracks();
        layoutBottomTracks();
    }

    /**
     * Downloads the avatars not yet cached, each on its own thread (DispatchTask kind 8), and
     * redraws when one arrives.
     */
    public void setBadgeAvatarUrls(List<String> urls) {
        for (String url : urls) {
            if (!bitmapCache.containsKey(url) && pendingUrls.add(url)) {
                new Thread(new app.tasks.DispatchTask(this, url, 8), "DanmakuAvatar").start();
            }
        }
    }

    public void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
        postInvalidateOnAnimation();
    }

    public void setPlaybackSpeed(float speed) {
        synchronized (frameLock) {
            if (clock.speed == speed) return;
            clock.rebase(clock.now());
            clock.speed = speed;
        }
    }

    // 渲染线程按需创建；视图脱离窗口后不再创建
    private Handler ensureRenderThread() {
        synchronized (renderLock) {
            if (released) return null;
            if (renderThread == null) {
                renderThread = new HandlerThread("DanmakuRender");
                renderThread.start();
                renderHandler = new Handler(renderThread.getLooper());
            }
            return renderHandler;
        }
    }

    public void addDanmaku(DanmakuItem item) {
        addDanmakus(Collections.singletonList(item));
    }

    /**
     * Queues the items; the render thread measures them and adds them to itemsByTime.
     */
    public void addDanmakus(List<DanmakuItem> list) {
        Handler handler = ensureRenderThread();
        if (handler == null) return;
        synchronized (itemsLock) {
            items.addAll(list);
        }
        handler.post(this::measurePending);
    }

    private void measurePending() {
        ArrayList<DanmakuItem> batch;
        int gen;
        synchronized (itemsLock) {
            if (items.isEmpty()) return;
            batch = new ArrayList<>(items);
            items.clear();
            gen = generation.get();
        }
        new DanmakuAddTask(this, batch, textSizePx, gen, 0).run();
    }

    public void clearDanmakus() {
        generation.incrementAndGet();
        synchronized (itemsLock) {
            items.clear();
        }
        synchronized (drawLock) {
            itemsByTime.clear();
            resetLayout();
        }
        postInvalidateOnAnimation();
    }

    public void startRendering(long positionMs) {
        synchronized (frameLock) {
            clock.active = true;
            clock.idle = false;
            clock.rebase(positionMs);
        }
        synchronized (drawLock) {
            resetLayout();
        }
        postInvalidateOnAnimation();
    }

    /**
     * A position change (seek): the clock moves there and the items on screen are laid out anew.
     */
    public void updateRendering(long positionMs) {
        synchronized (drawLock) {
            resetLayout();
        }
        drawFrame(positionMs);
    }

    /**
     * Re-syncs the clock with the player; a jump of more than a second also lays the items out anew.
     */
    public void drawFrame(long positionMs) {
        boolean jumped;
        synchronized (frameLock) {
            jumped = Math.abs(clock.now() - positionMs) > 1000;
            clock.rebase(positionMs);
        }
        if (jumped) {
            synchronized (drawLock) {
                resetLayout();
            }
        }
        postInvalidateOnAnimation();
    }

    public void pauseRendering() {
        synchronized (frameLock) {
            clock.rebase(clock.now());
            clock.idle = true;
        }
        postInvalidateOnAnimation();
    }

    public void stopRendering() {
        synchronized (frameLock) {
            clock.active = false;
            clock.idle = false;
        }
        postInvalidateOnAnimation();
    }

    /**
     * Stops the clock and ends the render thread; the loaded items stay, and the thread is made
     * again by the next addDanmakus.
     */
    public void release() {
        stopRendering();
        synchronized (renderLock) {
            if (renderThread != null) {
                renderThread.quitSafely();
                renderThread = null;
                renderHandler = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now;
        boolean running;
        synchronized (frameLock) {
            if (!clock.active) return;
            now = clock.now();
            running = !clock.idle;
        }
        if (drawEnabled) {
            drawItems(canvas, now - activeConfig.offsetMs);
        }
        // 播放中逐帧重绘
        if (running) postInvalidateOnAnimation();
    }

    /**
     * Draws every item visible at time t (video ms), assigning tracks in time order to items that
     * have none yet. Index -2 marks an item that found no free track and stays off.
     */
    public void drawItems(Canvas canvas, long t) {
        DanmakuConfig c = activeConfig;
        int w = getWidth();
        int h = getHeight();
        long scrollMs = Math.max(1, c.durationMs);
        long staticMs = Math.max(1, c.staticDurationMs);
        long span = Math.max(scrollMs, staticMs);
        float gap = c.scrollGapRatio * textSizePx;
        int drawn = 0;
        synchronized (drawLock) {
            for (Map.Entry<Long, List<DanmakuItem>> e : itemsByTime.subMap(t - span, true, t, true).entrySet()) {
                for (DanmakuItem item : e.getValue()) {
                    if (!DanmakuScheduler.shouldRender(item, c) || item.index == -2) continue;
                    long elapsed = t - item.timeMs;
                    float size = item.textSize > 0 ? scaleTextSize(item.textSize) : textSizePx;
                    float x;
                    float top;
                    switch (item.type) {
                        case 1:
                        case 6: {
                            if (elapsed > scrollMs) continue;
                            DanmakuItem[] tracks = item.type == 1 ? scrollTracks : reverseTracks;
                            if (item.index < 0 && !placeScroll(item, tracks, w, scrollMs, gap,
                                    item.type == 1 ? c.scrollOverlap : c.reverseOverlap, drawn, c)) continue;
                            float moved = (w + item.measuredWidth) * elapsed / scrollMs;
                            x = item.type == 1 ? w - moved : moved - item.measuredWidth;
                            top = item.index * lineHeight;
                            break;
                        }
                        case 4:
                        case 5: {
                            if (elapsed > staticMs) continue;
                            DanmakuItem[] tracks = item.type == 5 ? topTracks : bottomTracks;
                            if (item.index < 0 && !placeStatic(item, tracks, staticMs,
                                    item.type == 5 ? c.topOverlap : c.bottomOverlap, drawn, c)) continue;
                            x = (w - item.measuredWidth) / 2f;
                            top = item.type == 5 ? item.index * lineHeight : h - (item.index + 1) * lineHeight;
                            break;
                        }
                        case 7: {
                            if (elapsed > item.durationMs) continue;
                            item.index = 0;
                            x = item.xRatio * w - item.measuredWidth / 2f;
                            top = item.yRatio * h - lineHeight / 2f;
                            break;
                        }
                        default:
                            continue;
                    }
                    item.lastDrawTime = t;
                    drawItem(canvas, item, x, top, size, t, c);
                    drawn++;
                }
            }
        }
    }

    // 滚动轨道：前一条已完全进入画面且留出间隔，并且新弹幕在前一条离开前追不上它
    private boolean placeScroll(DanmakuItem item, DanmakuItem[] tracks, int w, long dur, float gap,
                                boolean overlap, int drawn, DanmakuConfig c) {
        if (drawn >= c.maxDanmakuCount) return false;
        int oldest = 0;
        for (int i = 0; i < tracks.length; i++) {
            DanmakuItem prev = tracks[i];
            if (prev == null) return take(item, tracks, i);
            float vPrev = (w + prev.measuredWidth) / (float) dur;
            float vItem = (w + item.measuredWidth) / (float) dur;
            long dt = item.timeMs - prev.timeMs;
            boolean entered = vPrev * dt >= prev.measuredWidth + gap;
            boolean noCatch = vItem <= vPrev || vItem * (dur - dt) <= w;
            if (dt >= 0 && entered && noCatch) return take(item, tracks, i);
            if (prev.timeMs < tracks[oldest].timeMs) oldest = i;
        }
        return overlap ? take(item, tracks, oldest) : drop(item);
    }

    // 顶部/底部轨道：前一条显示结束后才可复用
    private boolean placeStatic(DanmakuItem item, DanmakuItem[] tracks, long dur, boolean overlap,
                                int drawn, DanmakuConfig c) {
        if (drawn >= c.maxDanmakuCount) return false;
        int oldest = 0;
        for (int i = 0; i < tracks.length; i++) {
            DanmakuItem prev = tracks[i];
            if (prev == null || item.timeMs - prev.timeMs >= dur) return take(item, tracks, i);
            if (prev.timeMs < tracks[oldest].timeMs) oldest = i;
        }
        return overlap ? take(item, tracks, oldest) : drop(item);
    }

    private static boolean take(DanmakuItem item, DanmakuItem[] tracks, int i) {
        tracks[i] = item;
        item.index = i;
        return true;
    }

    private static boolean drop(DanmakuItem item) {
        item.index = -2;
        return false;
    }

    /**
     * Draws one item with its line's top at top: effect first, then the stroke (strokeStyle 2, width
     * strokeRatio times the size) and the fill in the item's colour or gradient, at the config's
     * opacity (1 - transparency).
     */
    private void drawItem(Canvas canvas, DanmakuItem item, float x, float top, float size, long t,
                          DanmakuConfig c) {
        int alpha = Math.round(255 * (1f - Math.max(0f, Math.min(1f, c.transparency))));
        float baseline = top + textSizePx * effectHeadroom - fontTop * size / Math.max(1f, textSizePx);
        float textX = x;
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        int effectColor = Color.HSVToColor(alpha, new float[]{item.effectLayer * 30f, 0.6f, 0.95f});
        switch (item.effectType) {
            case 1: { // 气泡
                effectPaint.setColor(effectColor & 0x99FFFFFF);
                rect.set(x, baseline + fontTop * size / textSizePx - size * 0.1f,
                        x + item.measuredWidth, baseline + fontBottom * size / textSizePx + size * 0.1f);
                canvas.drawRoundRect(rect, size / 2f, size / 2f, effectPaint);
                textX = x + size * 0.4f;
                break;
            }
            case 2: { // 徽章头像和名字
                float r = size / 2f;
                float cx = x + r;
                float cy = baseline - size * 0.35f;
                Bitmap avatar = item.imageUrl != null ? bitmapCache.get(item.imageUrl) : null;
                if (avatar != null) {
                    rect.set(cx - r, cy - r, cx + r, cy + r);
                    canvas.drawBitmap(avatar, null, rect, effectPaint);
                } else {
                    effectPaint.setColor(effectColor);
                    canvas.drawCircle(cx, cy, r, effectPaint);
                }
                if (item.effectLabel != null) {
                    effectPaint.setColor(effectColor);
                    effectPaint.setTextSize(size * 0.5f);
                    canvas.drawText(item.effectLabel, x, cy - r - size * 0.1f, effectPaint);
                }
                textX = x + size * 1.2f;
                break;
            }
            case 4: // 波浪：整条上下起伏
                baseline += (float) Math.sin(t / 150.0 + item.effectLayer) * size * 0.2f;
                break;
            case 8: { // 爱心
                float s = size * 0.9f;
                float hx = x + s / 2f;
                float hy = baseline - s * 0.75f;
                path.reset();
                path.moveTo(hx, hy + s * 0.8f);
                path.cubicTo(hx - s, hy + s * 0.2f, hx - s * 0.4f, hy - s * 0.4f, hx, hy + s * 0.1f);
                path.cubicTo(hx + s * 0.4f, hy - s * 0.4f, hx + s, hy + s * 0.2f, hx, hy + s * 0.8f);
                effectPaint.setColor(Color.argb(alpha, 255, 64, 112));
                canvas.drawPath(path, effectPaint);
                textX = x + size * 1.2f;
                break;
            }
        }
        paint.setTypeface(c.typeface);
        paint.setTextSize(size);
        paint.setFakeBoldText(c.fakeBold);
        paint.setShader(null);
        if (c.strokeStyle == 2 && c.strokeRatio > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, c.strokeRatio * size));
            paint.setColor(Color.BLACK);
            paint.setAlpha(alpha);
            canvas.drawText(item.text, textX, baseline, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(item.textColor);
        paint.setAlpha(Color.alpha(item.textColor) * alpha / 255);
        if (c.colorMode == 3 && item.gradientColors != null && item.gradientColors.length >= 2) {
            if (item.gradient == null) {
                item.gradient = new LinearGradient(0, 0, Math.max(1f, item.measuredWidth), 0,
                        item.gradientColors, null, Shader.TileMode.CLAMP);
            }
            // 渐变按弹幕宽度铺开，随弹幕移动
            Matrix m = new Matrix();
            m.setTranslate(textX, 0);
            item.gradient.setLocalMatrix(m);
            paint.setShader(item.gradient);
        }
        canvas.drawText(item.text, textX, baseline, paint);
        paint.setShader(null);
    }
}
