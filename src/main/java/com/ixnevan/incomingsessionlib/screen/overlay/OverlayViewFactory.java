/*
 * Supplies the overlay view and its window layout parameters, which OverlayUiHandler adds
 * together.
 */
package com.ixnevan.incomingsessionlib.screen.overlay;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public interface OverlayViewFactory
{
    View createView(Context context);
    WindowManager.LayoutParams createLayoutParams();
}
