/*
 * Base dialog fragment that ties broadcast observation to the resumed state through an overridable
 * hook that does nothing by default.
 */
package com.velmeren.isskit.UI.Components;

import android.app.DialogFragment;

/**
 * A dialog page that observes its broadcasts while it is resumed.
 */
public class ICDialogFragment extends DialogFragment {

    /**
     * Starts (true) or stops (false) observing the dialog's broadcasts: on resume and on pause.
     */
    protected void observeBroadcasts(boolean observe) {
    }

    @Override
    public void onResume() {
        super.onResume();
        observeBroadcasts(true);
    }

    @Override
    public void onPause() {
        // Observing stops before the base pause runs, mirroring onResume, which starts it only
        // after the base resume.
        observeBroadcasts(false);
        super.onPause();
    }
}
