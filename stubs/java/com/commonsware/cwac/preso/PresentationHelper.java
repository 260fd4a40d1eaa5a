// Replacement for PresentationHelper of cwac-presentation (com.commonsware.cwac:presentation),
// which the registry does not serve: watches the displays and tells its listener when a secondary
// presentation display can show a presentation, or when it went away.
package com.commonsware.cwac.preso;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class PresentationHelper implements DisplayManager.DisplayListener {
    public interface Listener {
        void showPreso(Display display);

        void clearPreso(boolean initiatedByUser);
    }

    private final Listener mListener;
    private final DisplayManager mDisplayManager;
    private Display mCurrent;
    private boolean mEnabled = true;
    private boolean mResumed;

    public PresentationHelper(Context context, Listener listener) {
        mListener = listener;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void onResume() {
        mResumed = true;
        handleRoute();
        mDisplayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        mResumed = false;
        mDisplayManager.unregisterDisplayListener(this);
        clear();
    }

    public void enable() {
        mEnabled = true;
        if (mResumed) {
            handleRoute();
        }
    }

    public void disable() {
        mEnabled = false;
        clear();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        handleRoute();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        handleRoute();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        handleRoute();
    }

    private void handleRoute() {
        if (!mEnabled) {
            return;
        }
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display display = displays.length > 0 ? displays[0] : null;
        if (display == null) {
            clear();
        } else if (mCurrent == null || mCurrent.getDisplayId() != display.getDisplayId()) {
            clear();
            mCurrent = display;
            mListener.showPreso(display);
        }
    }

    private void clear() {
        if (mCurrent != null) {
            mCurrent = null;
            mListener.clearPreso(false);
        }
    }
}
