package com.toolkit.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import speed.SpeedEngine;
import speed.SpeedPanel;
import theme.DebugLog;
import theme.OverlayTheme;

/**
 * The toolkit's start: a game calls init(this) once, from its launcher activity's onCreate.
 */
public final class ToolkitInit {
    private static Activity topActivity;

    /**
     * Installs the speed hook for the activity, lays the speed panel over its content (top right)
     * and follows each activity that comes to the front.
     */
    public static void init(Activity activity) {
        topActivity = activity;
        DebugLog.log("ToolkitInit", "init activity=" + activity.getClass().getName());
        SpeedEngine.getInstance().initHook(activity);
        SpeedPanel panel = new SpeedPanel(OverlayTheme.INSTANCE.maxSpeed, activity);
        activity.addContentView(panel, new FrameLayout.LayoutParams(panel.dpToPx(240),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == topActivity) return;
                topActivity = a;
                SpeedEngine.getInstance().rehook(a);
            }

            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
