/*
 * Rescales a step's own progress into the outer callback's range, and reports the end of that
 * range when the step succeeds.
 */
package com.velmeren.isskit.Helpers;

/**
 * Reports the 0-100 progress of one step as its share (from-to) of a larger operation's progress.
 * Only progress is passed on: the end of the step reports "to", errors stay with the step.
 */
public class FractionalProgressCallback extends Callback<Object> {
    private final int mFrom;
    private final int mTo;
    private final Callback<?> mCallback;

    public FractionalProgressCallback(int from, int to, Callback<?> callback) {
        mFrom = from;
        mTo = to;
        mCallback = callback;
    }

    @Override
    public void onProgress(Object progressData) {
        if (mCallback != null && progressData instanceof Number) {
            float progress = ((Number) progressData).floatValue();
            // Scales linearly: with from 20 and to 60, a step at 50 reports 20 + 40 * 50 / 100 =
            // 40. The cast truncates toward zero, and progress values that are not Numbers are
            // ignored.
            mCallback.onProgress((int) (mFrom + (mTo - mFrom) * progress / 100f));
        }
    }

    @Override
    public void onSuccess(Object data) {
        if (mCallback != null) {
            mCallback.onProgress(mTo);
        }
    }
}
