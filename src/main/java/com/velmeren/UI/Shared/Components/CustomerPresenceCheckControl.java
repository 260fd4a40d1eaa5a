/*
 * Asks whether the customer is still present after an idle period and times them out if they do
 * not answer. start or restart schedules the prompt after the check interval. The prompt shows a
 * countdown that ticks once a second, and tapping its button restarts the cycle. When the
 * countdown reaches the auto-close interval, the dialog is dismissed and the listener is told. The
 * Handlers use the no-argument constructor, so the object must be built on a thread with a Looper.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;

public class CustomerPresenceCheckControl {
    public interface CustomerDidNotRespondListener {
        void onCustomerDidNotRespond();
    }

    private Handler mCheckTimer = new Handler();
    private int     mCheckInterval;
    private Runnable mCheckAction = new Runnable() {
        @Override
        public void run() {
            showCustomerCheckAlert();
        }
    };

    private int     mElapsedSeconds = 0;
    private Handler mTimeoutTimer = new Handler();
    private int     mAutoCloseInterval;
    /**
     * With an auto-close interval of 30, the text reads 30 when the prompt opens and 29 after the
     * first tick. At the 30th tick it shows 0 and closes instead of rescheduling.
     */
    private Runnable mTimeoutAction = new Runnable() {
        @Override
        public void run() {
            ++mElapsedSeconds;

            updateAlertText();

            if (mElapsedSeconds >= mAutoCloseInterval) {
                autoClose();
            } else {
                mTimeoutTimer.postDelayed(mTimeoutAction, 1000);
            }
        }
    };

    private Activity mActivity;
    private TextView mAlertTextView;
    private AlertDialog mAlertDialog;
    private CustomerDidNotRespondListener mCustomerDidNotRespondListener;

    /**
     * Storing the intervals schedules nothing; the cycle begins only with start or restart.
     */
    public CustomerPresenceCheckControl(int checkInterval, int autoCloseInterval, Activity activity) {
        mActivity = activity;
        setCheckInterval(checkInterval);
        setAutoCloseInterval(autoCloseInterval);
    }

    public int getCheckInterval() {
        return mCheckInterval;
    }

    public void setCheckInterval(int checkInterval) {
        mCheckInterval = checkInterval;
    }

    public void setCustomerDidNotRespondListener(CustomerDidNotRespondListener listener) {
        mCustomerDidNotRespondListener = listener;
    }

    public int getAutoCloseInterval() {
        return mAutoCloseInterval;
    }

    public void setAutoCloseInterval(int autoCloseInterval) {
        mAutoCloseInterval = autoCloseInterval;
    }

    public void start(int seconds) {
        restart(seconds);
    }

    /**
     * Clears any pending prompt and countdown first, so timers never stack. The given seconds
     * replace the stored check interval, and zero or negative seconds leave nothing scheduled.
     */
    public void restart(int seconds) {
        reset();
        setCheckInterval(seconds);
        if (seconds > 0) {
            mCheckTimer.postDelayed(mCheckAction, getCheckInterval() * 1000);
        }
    }

    /**
     * Cancels both timers and zeroes the countdown, but leaves an open prompt on screen.
     */
    public void reset() {
        mElapsedSeconds = 0;
        mTimeoutTimer.removeCallbacks(mTimeoutAction);
        mCheckTimer.removeCallbacks(mCheckAction);
    }

    private void showCustomerCheckAlert() {
        LinearLayout customView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.customer_presence_check_text_view, null, false);
        mAlertTextView = (TextView) customView.findViewById(R.id.textView);

        mAlertDialog = ICAlertDialog.alert("Are you there?", null, customView, "I’m here", null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int seconds = getCheckInterval();
                restart(seconds);
            }
        }, null, null);

        updateAlertText();

        mTimeoutTimer.postDelayed(mTimeoutAction, 1000);
    }

    private void updateAlertText() {
        mAlertTextView.setText(String.format("You will be timed out in %s", getAutoCloseInterval() - mElapsedSeconds));
    }

    private void autoClose() {
        mAlertDialog.dismiss();
        if (mCustomerDidNotRespondListener != null) {
            mCustomerDidNotRespondListener.onCustomerDidNotRespond();
        }
    }
}
