package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Application;

/**
 * A class to access application and activity lifecycle callbacks.
 */
public interface ApplicationLifecycleHandler {

    /**
     * Receives activity resume and pause events and memory pressure changes; listeners are called
     * in registration order on whichever thread delivers the platform callback.
     */
    interface LifecycleListener {

        /**
         * Called whenever an {@link Activity} is in the foreground again.
         * @param activity The Activity which is about to be resumed.
         */
        void onResumed(Activity activity);

        /**
         * Called whenever an {@link Activity} is no longer in the foreground.
         * @param activity The Activity which is now paused.
         */
        void onPaused(Activity activity);

        /**
         * Called when the system needs to recover lost memory.
         */
        void onMemoryTrimmed();

        /**
         * Called once memory needs not be recovered any longer.
         */
        void onMemoryRecovered();
    }

    /**
     * Adds the specified {@link LifecycleListener} to the list of
     * all listeners. The lifecycle listeners will be notified in the order they were added.
     *
     * @param listener The listener which is to be added.
     */
    void addListener(LifecycleListener listener);

    /**
     * Removes the given {@link LifecycleListener} from the list of all listeners which
     * need to be notified about life cycle events. If the lifecycle listener was not registered
     * before, this method does nothing.
     *
     * @param listener The listener which is to be removed from the set of lifecycle listeners.
     */
    void removeListener(LifecycleListener listener);

    /**
     * Returns the Activity which is currently resumed.
     * @return The current Activity or null if none is resumed.
     */
    Activity getActivity();

    /**
     * Returns the Application the handler registered its callbacks with, taken from the starting
     * Activity.
     */
    Application getApplication();

    /**
     * Detaches the handler from the Application callbacks; after this no listener receives further
     * events.
     */
    void unregister();

    /**
     * Listener type for orientation changes, delivered only once the restarted activity has
     * started again.
     */
    interface ConfigurationChangeListener {

        /**
         * Called whenever the orientation of the currently running application has changed.
         * This callback will not be called for any other configuration changes.
         */
        void onOrientationChanged();
    }
}
