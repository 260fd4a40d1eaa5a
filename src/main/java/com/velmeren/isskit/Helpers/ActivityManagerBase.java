/*
 * Static context holder shared by the helper managers through inheritance. setup stores the
 * application context and, when given an activity, a weak reference to it. The getters then choose
 * between the live activity and the application context. Because the fields are static, every
 * subclass sees the same values.
 */
package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the current activity for the static helper managers that
 * extend it. setup must run with the application first and then with each activity that starts.
 */
public class ActivityManagerBase {
    private static Context sApplicationContext;
    /**
     * Weak, so the registered activity can be garbage-collected after it ends. It starts as an
     * empty reference, so get returns null rather than failing.
     */
    private static WeakReference<Activity> sActivityReference = new WeakReference<>(null);

    public static void setup(Context context) {
        if (context == null) {
            return;
        }
        // Falls back to the given context when getApplicationContext returns null; each call
        // replaces the stored value.
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only an activity replaces the activity reference, so setup with an application or
        // service keeps the last activity.
        if (context instanceof Activity) {
            sActivityReference = new WeakReference<>((Activity) context);
        }
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * The registered activity, even while it is finishing or destroyed.
     */
    public static Activity getActivityReference() {
        return sActivityReference.get();
    }

    /**
     * The registered activity, or null when it is gone, finishing or destroyed.
     */
    public static Activity getActivity() {
        Activity activity = getActivityReference();
        // A finishing or destroyed activity is treated as absent, so callers fall back to the
        // application context or do nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * The activity when there is one, else the application context.
     */
    private static Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : getApplicationContext();
    }

    /**
     * True only when every permission is granted. It returns false when no context is stored, and
     * true for an empty array because the loop never runs.
     */
    public static boolean checkApplicationPermissions(String[] permissions) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
