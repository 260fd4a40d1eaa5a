/*
 * Tracks which activity is resumed and turns platform activity, configuration and memory callbacks
 * into listener events. The constructor registers for both callback kinds on the start activity's
 * application, and unregister() removes them. An orientation change is held in flags and reported
 * only when an activity starts again after being stopped for a configuration change. A trim at
 * UI-hidden level or above reports memory trimmed, and the next activity start reports it
 * recovered.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to access common application and activity lifecycle callbacks.
 * That is to say, whenever an Activity is resumed or paused, its stopped or destroyed
 * or any other lifecycle event occurs.
 */
public class ApplicationLifecycleHandlerImpl
        implements Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2,
        ApplicationLifecycleHandler {

    private final Application application;
    /**
     * Both lists are copy-on-write, so a listener may add or remove listeners from inside a
     * callback without disturbing the loop that is running.
     */
    private final CopyOnWriteArrayList<ConfigurationChangeListener> configListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners =
            new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    /**
     * The last orientation seen. A change is reported only when a new configuration carries a
     * different value.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set when an activity stops while it is changing configurations. It is cleared by the next
     * onActivityStarted.
     */
    private boolean stoppedForConfigChange = false;
    private boolean orientationChanged = false;
    private boolean memoryTrimmed = false;

    public ApplicationLifecycleHandlerImpl(Activity startActivity) {
        // Seeding the start activity lets getActivity() return it before any resume callback has
        // arrived.
        currentActivity = startActivity;
        Application application = startActivity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);

        // Get initial orientation
        Configuration initialConfig = application.getResources().getConfiguration();
        // Seeding from the current resources means the first configuration change is compared
        // against the real orientation, not ORIENTATION_UNDEFINED.
        orientation = initialConfig.orientation;
        this.application = application;
    }

    @Override
    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
        application.unregisterComponentCallbacks(this);
    }

    @Override
    public void addListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    @Override
    public void removeListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Don't care
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (stoppedForConfigChange) {
            stoppedForConfigChange = false;
            // Listeners hear of the change once the relaunched activity starts. For example, a
            // rotation from portrait to landscape sets both flags, the next start fires
            // onOrientationChanged once, and then both flags are cleared.
            if (orientationChanged) {
                for (ConfigurationChangeListener listener : configListeners) {
                    listener.onOrientationChanged();
                }
            }
        }
        // This is reset on every start, so a change seen without a configuration-change stop is
        // dropped and not reported on some later start.
        orientationChanged = false;

        if (memoryTrimmed) {
            memoryTrimmed = false;
            // The first activity start after a qualifying trim reports recovery once, because
            // memoryTrimmed is cleared first.
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onMemoryRecovered();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Listeners are notified before currentActivity is cleared, so getActivity() still returns
        // the pausing activity during onPaused.
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPaused(activity);
        }

        // The field is cleared only when the same instance pauses. If a different activity pauses,
        // the stored one is kept and an error is logged.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        else {
            Logging.error("ApplicationLifecycleHandlerImpl",
                    "onActivityPaused: Current activity was no registered previously!");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // If activity is still changing configurations (i.e. a relaunch is scheduled), we
        // need to skip the callback until onActivityStarted() is called
        if (activity.isChangingConfigurations()) {
            stoppedForConfigChange = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Don't care
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Don't care
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != orientation) {
            orientationChanged = true;
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onLowMemory() {
        // Don't care
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher, background level qualify, while lower
        // running-state levels are ignored. Each qualifying call notifies listeners again, even if
        // memoryTrimmed is already set.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            memoryTrimmed = true;
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onMemoryTrimmed();
            }
        }
    }
}
