/*
 * Detects a long press from touch events passed to onTouchEvent. A down event stores its position
 * and a copy of the event, then posts a runnable to fire after the timeout. Moving past the
 * threshold (when reset on scroll is on), lifting or cancelling removes the pending runnable. If
 * the runnable fires, the listener gets the stored copy. The Handler is bound to the looper of the
 * thread that builds the detector, so callbacks run there.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

public class LongPressDetector {
    private static final String TAG = "LongPressDetector";
    /**
     * Measured in the event's coordinate units. A move of more than 2 on either axis, for example
     * x from 100 to 102.5, counts as scrolling.
     */
    private final float SCROLL_THRESHOLD = 2.0f;

    public interface LongPressListener {
        void onLongPress(MotionEvent event);
    }

    /**
     * Delay in milliseconds passed to postDelayed.
     */
    private int mTimeOut;
    private LongPressListener mLongPressListener;
    private MotionEvent mCurrentMotionEvent;
    private boolean mIsTouching;
    private float mDownX;
    private float mDownY;
    private boolean mShouldResetOnScroll = true;

    public boolean shouldResetOnScroll() {
        return mShouldResetOnScroll;
    }

    public void shouldResetOnScroll(final boolean shouldResetOnScroll) {
        mShouldResetOnScroll = shouldResetOnScroll;
    }

    public LongPressDetector(final int timeOut) {
        mTimeOut = timeOut;
    }

    public LongPressDetector(final int timeOut, final LongPressListener longPressListener) {
        this(timeOut);
        setLongPressListener(longPressListener);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                beginLongPress(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Each axis is measured against the down point separately, so a diagonal move of
                // 1.5 on both axes does not reset.
                if (shouldResetOnScroll() && mIsTouching &&
                    (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD)) {
                    resetLongPress();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mIsTouching) {
                    resetLongPress();
                }
                break;
            }
        }

        // Always reports the event as consumed.
        return true;
    }

    private void beginLongPress(final MotionEvent motionEvent) {
        mDownX = motionEvent.getX();
        mDownY = motionEvent.getY();
        mIsTouching = true;
        // This keeps a copy of the ACTION_DOWN event, since the framework may reuse the original.
        // The listener receives that copy later.
        mCurrentMotionEvent = MotionEvent.obtain(motionEvent);

        Log.d(TAG, "beginLongPress");

        mLongPressHandler.postDelayed(mLongPressedRunnable, mTimeOut);
    }

    /**
     * Removes every pending post of the runnable and drops the stored event.
     */
    protected void resetLongPress() {
        mIsTouching = false;
        mCurrentMotionEvent = null;
        Log.d(TAG, "resetLongPress");

        mLongPressHandler.removeCallbacks(mLongPressedRunnable);
    }

    private final Handler mLongPressHandler = new Handler();

    /**
     * Runs on the handler after mTimeOut. The touch state is cleared after notifying, so a later
     * UP or CANCEL skips resetLongPress.
     */
    private Runnable mLongPressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLongPressListener != null) {
                mLongPressListener.onLongPress(mCurrentMotionEvent);
                mIsTouching = false;
                mCurrentMotionEvent = null;
            }
        }
    };

    public void setLongPressListener(final LongPressListener longPressListener) {
        mLongPressListener = longPressListener;
    }
}
