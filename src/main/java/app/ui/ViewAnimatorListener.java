/*
 * One listener class for several animation owners, where type picks the target's class and
 * reaction. Type 0 clears h on a HideBottomViewOnScrollBehavior at end; type 1 clears F_3 and t on
 * an ActionBarOverlayLayout at end or cancel; type 2 calls p on a k and starts its r; type 3 calls
 * l on a w0.k and removes itself. Type 4 tints the f_2 from the states in its list i at start, and
 * any type above 3 restores full tint lists at end. Other start and cancel cases defer to the
 * superclass.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import b2.d_2;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.util.ArrayList;
import java.util.Iterator;

import q2.k;

import x0.f_2;

public final class ViewAnimatorListener extends AnimatorListenerAdapter {
    public final int type;
    public final Object target;

    public ViewAnimatorListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.animation.AnimatorListenerAdapter
    public void onAnimationCancel(Animator animator) {
        switch (this.type) {
            case 0:
                super.onAnimationCancel(animator);
                break;
            case 1:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                // Cancel is handled like end for type 1, so F_3 and t are reset even when the
                // animation does not finish.
                actionBarOverlayLayout.F_3 = null;
                actionBarOverlayLayout.t = false;
                break;
            default:
                super.onAnimationCancel(animator);
                break;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationEnd(Animator animator) {
        switch (this.type) {
            case 0:
                ((HideBottomViewOnScrollBehavior) this.target).h = null;
                break;
            case 1:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.F_3 = null;
                actionBarOverlayLayout.t = false;
                break;
            case 2:
                k panelAnimator = (k) this.target;
                panelAnimator.p();
                panelAnimator.r.start();
                break;
            case 3:
                ((w0.k) this.target).l();
                // Removing this listener means a later run of the same animator no longer calls l.
                animator.removeListener(this);
                break;
            default:
                f_2 tintedView = (f_2) this.target;
                // The list is copied before iterating, so entries added or removed during the loop
                // do not disturb it; when several entries carry a tint, the last one applied wins.
                Iterator it = new ArrayList(tintedView.i).iterator();
                while (it.hasNext()) {
                    d_2 state = ((b2.b_2) it.next()).b;
                    ColorStateList colorStateList = state.x;
                    if (colorStateList != null) {
                        tintedView.setTintList(colorStateList);
                    }
                }
                break;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter
    public void onAnimationStart(Animator animator) {
        switch (this.type) {
            case 0:
                super.onAnimationStart(animator);
                break;
            case 1:
                super.onAnimationStart(animator);
                break;
            case 3:
                super.onAnimationStart(animator);
                break;
            case 4:
                f_2 tintedView = (f_2) this.target;
                Iterator it = new ArrayList(tintedView.i).iterator();
                while (it.hasNext()) {
                    d_2 state = ((b2.b_2) it.next()).b;
                    ColorStateList colorStateList = state.x;
                    if (colorStateList != null) {
                        // At start one color is picked for the state in B, falling back to the
                        // list's default color; at end the whole list is applied with setTintList.
                        tintedView.setTint(colorStateList.getColorForState(state.B, colorStateList.getDefaultColor()));
                    }
                }
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }
}
