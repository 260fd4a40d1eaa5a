/*
 * Base class for walk-in pages. It wraps each subclass layout in a frame that reports user
 * touches. It also runs an inactivity timer on the main thread that calls the listener's
 * onTimeOut. The timer runs only between onResume and onPause. Any user action restarts it, and a
 * null timeout turns it off. Subclasses supply createView and may override getScreenTimeOut.
 */
package com.velmeren.UI.Modules.Walkin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class WalkInBasePageFragment extends ICFragment {
    /**
     * Bound to the main looper, so onTimeOut always runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Whether the timeout callback is currently scheduled; setTimeOutActive uses it to ignore
     * repeat calls.
     */
    private boolean isTimeOutActive;
    private UserInterceptFrameLayout mRootView;
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            EventListener listener = getListener();
            if (listener != null) {
                listener.onTimeOut();
            }
        }
    };

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public DBWalkIn getWalkIn() {
        // Every page reads the current walk-in from DBWalkIn.currentWalkIn rather than from stored
        // state.
        return DBWalkIn.currentWalkIn();
    }

    @Override
    public WalkInBasePageFragment.EventListener getListener() {
        return (WalkInBasePageFragment.EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonPressed(WalkInBasePageFragment fragment);

        void onTimeOut();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The intercepting frame becomes the fragment's root, with the subclass view inside it, so
        // touches anywhere on the page can restart the timer.
        this.mRootView = new UserInterceptFrameLayout(getActivity());
        this.mRootView.setId(R.id.root_view);
        this.mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mRootView.addView(this.createView(inflater, this.mRootView, savedInstanceState));
        this.mRootView.setUserActionListener(new UserInterceptFrameLayout.UserActionListener() {
            @Override
            public void onUserAction() {
                // Because setTimeOutActive ignores an unchanged value, it is turned off and then
                // on to restart the delay. With a 30000 ms timeout, a touch at 20 s moves the
                // firing to 30 s after the touch.
                if (isTimeOutActive) {
                    setTimeOutActive(false);
                    setTimeOutActive(true);
                }
            }
        });
        return this.mRootView;
    }

    protected Long getScreenTimeOut() {
        DBWalkIn walkIn = getWalkIn();
        // A null walk-in gives null, and no timer is scheduled.
        return walkIn == null ? null : walkIn.getScreenTimeOut();
    }

    // region Life Cycle Methods

    @Override
    public void onResume() {
        super.onResume();
        setTimeOutActive(true);
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        setTimeOutActive(false);
        hideKeyboard();
    }
    // endregion

    private void setTimeOutActive(boolean isTimeOutActive) {
        if (this.isTimeOutActive == isTimeOutActive) {
            return;
        }

        this.isTimeOutActive = isTimeOutActive;
        if (this.isTimeOutActive) {
            Long timeOut = getScreenTimeOut();
            // A null timeout leaves the flag true but schedules nothing.
            if (timeOut != null) {
                mHandler.postDelayed(mTimeOutRunnable, timeOut);
            }
        } else {
            // Cancels the pending timeout, so a paused page never fires onTimeOut.
            mHandler.removeCallbacks(mTimeOutRunnable);
        }
    }
}
