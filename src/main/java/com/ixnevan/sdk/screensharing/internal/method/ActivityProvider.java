/*
 * Supplies the activity to grab and inject into; callers here treat null as no current activity.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;

interface ActivityProvider {
    Activity getActivity();
}
