package com.example.selrenix.exoplayer;

import share.ShareRequest;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_mediapipe.H0_2;

import lifecycle.LifecycleAdapter;
import lifecycle.LifecycleSource;

import kotlin.jvm.functions.Function0;

public final class DeferredFactory implements Function0 {
    public final int kind;
    public final java.lang.Object source;

    public DeferredFactory(java.lang.Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        // source must have the type this kind casts it to, otherwise invoke throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                return ExoPlayerManager.fixedSubtitleTypefaceOf((ExoPlayerManager) this.source);
            case 1:
                return ExoPlayerPlugin.getPlayerManager((ExoPlayerPlugin) this.source);
            case 2:
                LifecycleSource lifecycleSource = (LifecycleSource) this.source;
                return new LifecycleAdapter(lifecycleSource);
            default:
                ShareRequest shareRequest = (ShareRequest) this.source;
                // The activity is preferred and the stored context is the fallback; if both are
                // null, getPackageName throws.
                Context context = (Activity) shareRequest.activity;
                if (context == null) {
                    context = (Context) shareRequest.context;
                }
                String packageName = context.getPackageName();
                // Passes the package name and the share provider suffix to H0_2.g.
                return H0_2.g(packageName, ".flutter.share_provider");
        }
    }
}
