package com.example.selrenix;

import android.app.Activity;

/**
 * TVBox App compatibility layer for JAR spiders: one instance, holding the activity in front.
 */
public final class TvBoxApp {
    private static final TvBoxApp INSTANCE = new TvBoxApp();

    public Activity activity;

    public static TvBoxApp getInstance() {
        return INSTANCE;
    }
}
