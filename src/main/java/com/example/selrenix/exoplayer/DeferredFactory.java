/*
 * A Function0 whose invoke picks a static accessor by kind: kind 0 returns
 * ExoPlayerManager.fixedSubtitleTypefaceOf for source, and any other kind returns
 * ExoPlayerPlugin.getPlayerManager for it.
 */
package com.example.selrenix.exoplayer;

import kotlin.jvm.functions.Function0;

public final class DeferredFactory implements Function0 {
    public final int kind;
    public final Object source;

    public DeferredFactory(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        // source is cast to the type the chosen branch needs, so a source that does not match its
        // kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                return ExoPlayerManager.fixedSubtitleTypefaceOf((ExoPlayerManager) this.source);
            default:
                return ExoPlayerPlugin.getPlayerManager((ExoPlayerPlugin) this.source);
        }
    }
}
