/*
 * Implements Logger by forwarding each call to android.util.Log under the tag given to the
 * constructor. The caller's TAB argument becomes a prefix of the message, and each method returns
 * Log's int result.
 */
package com.brivetor.device.logger;

import android.util.Log;

public class AndroidLogger implements Logger {
    /**
     * The initializer is always replaced, because the only constructor assigns this field.
     */
    private String TAG = "EloAnalytics";

    public AndroidLogger(String TAG) {
        this.TAG = TAG;
    }

    @Override
    public int v(String TAB, String msg) {
        // For example, TAB "Bcr" and msg "ok" log "Bcr: ok" under the constructor's tag. A null
        // TAB becomes "null" through string concatenation.
        return Log.v(TAG, TAB+": "+ msg);
    }

    @Override
    public int v(String TAB, String msg, Throwable tr) {
        return Log.v(TAG, TAB+": "+ msg, tr);
    }

    @Override
    public int d(String TAB, String msg) {
        return Log.d(TAG, TAB+": "+ msg);
    }

    @Override
    public int d(String TAB, String msg, Throwable tr) {
        return Log.d(TAG, TAB+": "+ msg, tr);
    }

    @Override
    public int i(String TAB, String msg) {
        return Log.i(TAG, TAB+": "+ msg);
    }

    @Override
    public int i(String TAB, String msg, Throwable tr) {
        return Log.i(TAG, TAB+": "+ msg, tr);
    }

    @Override
    public int w(String TAB, String msg) {
        return Log.w(TAG, TAB+": "+ msg);
    }

    @Override
    public int w(String TAB, String msg, Throwable tr) {
        return Log.w(TAG, TAB+": "+ msg, tr);
    }

    @Override
    public int e(String TAB, String msg) {
        return Log.e(TAG, TAB+": "+ msg);
    }

    @Override
    public int e(String TAB, String msg, Throwable tr) {
        return Log.e(TAG, TAB+": "+ msg, tr);
    }
}
