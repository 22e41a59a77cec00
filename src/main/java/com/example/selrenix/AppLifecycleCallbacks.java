/*
 * Both onActivityCreated and onActivityResumed store the activity, so the field follows the latest
 * one. onActivityDestroyed clears it only if it still holds that activity, so destroying an older
 * activity after a newer one has resumed keeps the newer one. The other callbacks do nothing.
 */
package com.example.selrenix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps TvBoxApp's activity pointing at the activity in front.
 */
public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TvBoxApp.getInstance().activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TvBoxApp.getInstance().activity = activity;
        Log.d("TVBox-App", "当前 Activity: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This compares references. A different activity already stored stays in place.
        if (TvBoxApp.getInstance().activity == activity) {
            TvBoxApp.getInstance().activity = null;
        }
    }
}
