/*
 * Counts clicks reported through onClickEvent and calls the listener once clicksCount clicks
 * arrive with no gap longer than the timeout between them. Each click cancels the pending reset.
 * If the target is not yet reached, the click schedules a new reset that sets the count back to
 * zero.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Handler;

public class MultiClickDetector {

    public interface ClicksListener {
        void onClicks();
    }

    /**
     * Milliseconds.
     */
    private static final int DEFAULT_CLICK_TIMEOUT = 500;

    private int mClicksCount;
    private int mClickTimeOut;
    private int mClicksDone = 0;

    private ClicksListener mClicksListener;
    private final Handler mClickResetHandler = new Handler();
    private Runnable mClickResetRunnable = new Runnable() {
        @Override
        public void run() {
            mClicksDone = 0;
        }
    };

    public MultiClickDetector(final int clicksCount) {
        this(clicksCount, DEFAULT_CLICK_TIMEOUT, null);
    }

    public MultiClickDetector(final int clicksCount, final int clickTimeOut) {
        this(clicksCount, clickTimeOut, null);
    }

    public MultiClickDetector(final int clicksCount, final int clickTimeOut, final ClicksListener clicksListener) {
        mClicksCount = clicksCount;
        mClickTimeOut = clickTimeOut;
        setClicksListener(clicksListener);
    }

    public MultiClickDetector(final int clicksCount, final ClicksListener clicksListener) {
        this(clicksCount, DEFAULT_CLICK_TIMEOUT, clicksListener);
    }

    /**
     * With a count of 3 and 500 ms, clicks at 0, 300 and 700 ms fire the listener. If 600 ms pass
     * after the second click, the reset runs and the third click counts as the first again. The
     * count is zeroed before the listener is called, so the next series starts fresh. A count of 0
     * or 1 fires on every click.
     */
    public void onClickEvent() {
        resetClickReset();
        mClicksDone++;
        if (mClicksDone >= mClicksCount) {
            mClicksDone = 0;
            if (mClicksListener != null) {
                mClicksListener.onClicks();
            }
        } else {
            beginClickReset();
        }
    }

    private void beginClickReset() {
        mClickResetHandler.postDelayed(mClickResetRunnable, mClickTimeOut);
    }

    private void resetClickReset() {
        mClickResetHandler.removeCallbacks(mClickResetRunnable);
    }

    public void setClicksListener(final ClicksListener clicksListener) {
        mClicksListener = clicksListener;
    }
}
