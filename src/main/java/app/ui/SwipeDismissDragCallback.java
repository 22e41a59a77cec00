/*
 * Horizontal motion for a view owned by a SwipeDismissBehavior. e records the pointer id and the
 * view's starting left; a clamps a proposed left to one width on the side or sides allowed by the
 * behavior's d and the layout direction; b keeps the top where it is; g fades the view by distance
 * from the start. h decides whether to dismiss and the final left, and posts an n_2 on the view
 * when the behavior's a.o returns true. i admits a pointer only when none is held or it is the
 * same one.
 */
package app.ui;

import B1.n_2;

import N.Z_2;

import N1.Y2_2;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class SwipeDismissDragCallback extends Y2_2 {
    public final SwipeDismissBehavior behavior;
    public int capturedLeft;
    public int pointerId;

    public SwipeDismissDragCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
        this.pointerId = -1;
    }

    @Override // N1.Y2_2
    public final int a(int i, View view) {
        WeakHashMap viewCompatMap = Z_2.a;
        // Layout direction 1 is View.LAYOUT_DIRECTION_RTL, which swaps the side allowed for d 0
        // and 1.
        boolean isRtl = view.getLayoutDirection() == 1;
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        int swipeDirection = swipeDismissBehavior.d;
        int minLeft;
        int maxLeft;
        if (swipeDirection == 0) {
            if (isRtl) {
                minLeft = this.capturedLeft - view.getWidth();
                maxLeft = this.capturedLeft;
            } else {
                minLeft = this.capturedLeft;
                maxLeft = view.getWidth() + minLeft;
            }
        } else if (swipeDirection == 1) {
            if (isRtl) {
                minLeft = this.capturedLeft;
                maxLeft = view.getWidth() + minLeft;
            } else {
                minLeft = this.capturedLeft - view.getWidth();
                maxLeft = this.capturedLeft;
            }
        } else {
            minLeft = this.capturedLeft - view.getWidth();
            maxLeft = view.getWidth() + this.capturedLeft;
        }
        return Math.min(Math.max(minLeft, i), maxLeft);
    }

    @Override // N1.Y2_2
    public final int b(int i, View view) {
        // Returning the current top keeps the vertical position fixed for the whole drag.
        return view.getTop();
    }

    @Override // N1.Y2_2
    public final int c(View view) {
        // The width is returned as the horizontal range, matching the one-width limit in a.
        return view.getWidth();
    }

    @Override // N1.Y2_2
    public final void e(int i, View view) {
        // Saves the start left that a, g and h all measure from; the parent is asked not to
        // intercept touches, with the behavior's c set true only around that call.
        this.pointerId = i;
        this.capturedLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            SwipeDismissBehavior swipeDismissBehavior = this.behavior;
            swipeDismissBehavior.c = true;
            parent.requestDisallowInterceptTouchEvent(true);
            swipeDismissBehavior.c = false;
        }
    }

    @Override // N1.Y2_2
    public final void f(int i) {
    }

    @Override // N1.Y2_2
    public final void g(View view, int i, int i2) {
        // Alpha falls linearly between e and f times the width; with width 200, e 0.1 and f 0.6, a
        // distance up to 20 stays opaque, 120 or more is invisible, and 70 gives 1 - 50/100 = 0.5.
        float width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        float f = swipeDismissBehavior.e;
        float f2 = width * f;
        float width2 = view.getWidth() * swipeDismissBehavior.f;
        float distance = Math.abs(i - this.capturedLeft);
        if (distance <= f2) {
            view.setAlpha(1.0f);
        } else if (distance >= width2) {
            view.setAlpha(0.0f);
        } else {
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((distance - f2) / (width2 - f2))), 1.0f));
        }
    }

    @Override // N1.Y2_2
    public final void h(View view, float f, float f2) {
        int finalLeft;
        boolean dismiss;
        // Clearing the pointer lets i accept any pointer for the next capture.
        this.pointerId = -1;
        int width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        // With zero velocity the view must have moved at least half its width, e.g. 150 of a
        // 300-wide view; d 2 dismisses on any nonzero velocity.
        if (f != 0.0f) {
            WeakHashMap viewCompatMap = Z_2.a;
            boolean isRtl = view.getLayoutDirection() == 1;
            int swipeDirection = swipeDismissBehavior.d;
            // 按滑动方向判断甩动速度是否足以移除
            if (swipeDirection == 2) {
                dismiss = true;
            } else if (swipeDirection == 0) {
                dismiss = isRtl ? f < 0.0f : f > 0.0f;
            } else if (swipeDirection == 1) {
                dismiss = isRtl ? f > 0.0f : f < 0.0f;
            } else {
                dismiss = false;
            }
        } else {
            int left = view.getLeft() - this.capturedLeft;
            int threshold = Math.round(view.getWidth() * 0.5f);
            dismiss = Math.abs(left) >= threshold;
        }
        if (dismiss) {
            // A negative velocity always slides one width left; otherwise the view leaves on the
            // side it sits, e.g. capturedLeft 0, width 300 and left 40 give 300.
            if (f < 0.0f) {
                finalLeft = this.capturedLeft - width;
            } else {
                finalLeft = view.getLeft() >= this.capturedLeft ? width + this.capturedLeft : this.capturedLeft - width;
            }
        } else {
            finalLeft = this.capturedLeft;
        }
        if (swipeDismissBehavior.a.o(finalLeft, view.getTop())) {
            n_2 settleRunnable = new n_2(swipeDismissBehavior, view, dismiss);
            WeakHashMap viewCompatState = Z_2.a;
            view.postOnAnimation(settleRunnable);
        }
    }

    @Override // N1.Y2_2
    public final boolean i(int i, View view) {
        // A second pointer is refused while another holds the view; the behavior's r then decides.
        int i2 = this.pointerId;
        return (i2 == -1 || i2 == i) && this.behavior.r(view);
    }
}
