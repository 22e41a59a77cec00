/*
 * Wraps a DanmakuView in a full-size layer and, on each draw, clips out rectangles set by the
 * caller so no danmaku appears inside them. The rectangles are fractions of the view size and are
 * scaled at draw time, so they follow size changes. setOcclusionRects stores a copy and asks for a
 * redraw, and dispatchDraw reads whichever list is current. On detach the view's rendering is shut
 * down under its render lock.
 */
package com.example.selrenix.exoplayer;

import androidx.core.math.MathUtils;

import ui.danmaku.DanmakuView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.os.Build;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts a full-size DanmakuView and masks out given rectangles when drawing it.
 */
public final class NativeDanmakuHost extends FrameLayout {

    private final DanmakuView danmakuView;

    // Normalized [left, top, right, bottom] rectangles in which nothing is drawn.
    private volatile List<float[]> occlusionRects = Collections.emptyList();

    public NativeDanmakuHost(Context context) {
        super(context);
        danmakuView = new DanmakuView(context);
        // The host and its child take no clicks, focus or accessibility role.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        danmakuView.setClickable(false);
        danmakuView.setFocusable(false);
        danmakuView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(
                danmakuView,
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
    }

    public DanmakuView getDanmakuView() {
        return danmakuView;
    }

    /**
     * Both the list and each array are copied, so later changes by the caller never alter what is
     * drawn. The volatile swap lets a draw see either the whole old list or the whole new one.
     */
    public void setOcclusionRects(List<float[]> rects) {
        List<float[]> copy = new ArrayList<>(rects.size());
        for (float[] rect : rects) {
            float[] rectCopy = new float[rect.length];
            System.arraycopy(rect, 0, rectCopy, 0, rectCopy.length);
            copy.add(rectCopy);
        }
        occlusionRects = copy;
        // Both views are invalidated, because the clip is applied here but the content is drawn by
        // the child.
        invalidate();
        danmakuView.invalidate();
    }

    // Clips out the occlusion rectangles before the children are drawn.
    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        int saveCount = canvas.save();
        for (float[] rect : occlusionRects) {
            // Entries that do not have exactly four values are ignored.
            if (rect.length != 4) {
                continue;
            }
            // For example, [0.25, 0, 0.75, 0.5] on a 1000x400 view clips out x 250 to 750 and y 0
            // to 200.
            float left = MathUtils.clamp(rect[0], 0f, 1f) * getWidth();
            float top = MathUtils.clamp(rect[1], 0f, 1f) * getHeight();
            float right = MathUtils.clamp(rect[2], 0f, 1f) * getWidth();
            float bottom = MathUtils.clamp(rect[3], 0f, 1f) * getHeight();
            // Rectangles that are empty or inverted after clamping add no clip.
            if (!(right <= left) && !(bottom <= top)) {
                // clipOutRect exists from API 26; older versions get the same result with a
                // DIFFERENCE clip.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutRect(left, top, right, bottom);
                } else {
                    canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
                }
            }
        }
        super.dispatchDraw(canvas);
        // Restoring to the saved count removes the clips, so drawing after this view is not
        // affected.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onDetachedFromWindow() {
        // Holding renderLock for the whole teardown keeps these steps together for any code that
        // synchronizes on the same lock.
        synchronized (danmakuView.renderLock) {
            danmakuView.released = true;
            danmakuView.generation.incrementAndGet();
            danmakuView.stopRendering();
            synchronized (danmakuView.itemsLock) {
                danmakuView.items.clear();
            }
            HandlerThread thread = danmakuView.renderThread;
            if (thread != null) {
                // quitSafely lets messages that are already due finish before the looper ends.
                // Clearing both references means a new render thread must be created before
                // rendering again.
                thread.quitSafely();
                danmakuView.renderThread = null;
                danmakuView.renderHandler = null;
            }
        }
        super.onDetachedFromWindow();
    }
}
