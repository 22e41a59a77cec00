package app.tasks;

import E.b_2;

import J3.r_2;

import android.view.View;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import app.jarplugin.PhpPlugin;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.Arrays;

/** Deferred action on an object and an int value; {@code kind} selects which action runs. */
public final class IntDispatchTask implements Runnable {
    public final Object target;
    public final int kind;
    public final int value;

    /**
     * Argument order is (target, value, kind), unlike the field order.
     */
    public IntDispatchTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds above 3, and negative kinds, take the default branch.
        switch (this.kind) {
            case 0:
                ((b_2) this.target).h(value);
                return;
            case 1:
                {
                    r_2 channel = ((PhpPlugin) this.target).channel;
                    // With no channel set, the progress value is never sent. The throw ends the
                    // method even if the call above returns.
                    if (channel == null) {
                        l4.g_2.h("channel");
                        throw null;
                    }
                    channel.a("onInstallProgress", value, null);
                    return;
                }
            case 2:
                AudioRendererEventListener.EventDispatcher.k((AudioRendererEventListener.EventDispatcher) this.target, value);
                return;
            case 3:
                {
                    a1.b_2 container = ((io.flutter.plugin.platform.f_2) this.target).b.b;
                    // Only bit 4 of value is tested. For example, 3 sends true and 6 sends false.
                    if ((value & 4) == 0) {
                        ((r_2) container.d).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    } else {
                        ((r_2) container.d).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    }
                    return;
                }
            default:
                {
                    SideSheetBehavior behavior = (SideSheetBehavior) this.target;
                    View view = (View) behavior.p.get();
                    // If get() returns null, the update is skipped without error.
                    if (view != null) {
                        behavior.t(view, value, false);
                    }
                    return;
                }
        }
    }
}
