/*
 * Keeps an Integer value and a slider in step, and clamps the thumb into a window set by the left
 * and right limits. The max and limit setters redraw through invalidateView, which moves the thumb
 * to the clamped value and enables it only in the editable state. User drags come back through
 * onProgressChanged, are clamped the same way and become the value. Touch start and stop signal
 * start and end of editing to the form.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.velmeren.R;

/**
 * Form item with a slider from 0 to the max value whose thumb stays between the left and right
 * limits; the value changes when the user moves it.
 */
public class SeekBarFormItem extends TitleValueFormItem<Integer> implements SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeekBar;
    private int mLeftLimit;
    /**
     * Stays null until setRightLimit is called, and then the slider's max serves as the right
     * limit.
     */
    private Integer mRightLimit;

    public SeekBarFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_seek_bar;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setMaxValue(int maxValue) {
        mSeekBar.setMax(maxValue);
        invalidateView();
    }

    public void setLeftLimit(int leftLimit) {
        mLeftLimit = leftLimit;
        invalidateView();
    }

    public void setRightLimit(int rightLimit) {
        mRightLimit = rightLimit;
        invalidateView();
    }

    /**
     * The left limit wins when the limits cross. Example with max 100, left 10 and right 80: 95
     * gives 80 and 5 gives 10; with no right limit set, 95 stays 95.
     */
    private int limitedProgress(int progress) {
        int rightLimit = mRightLimit != null ? mRightLimit : mSeekBar.getMax();
        return Math.max(mLeftLimit, Math.min(rightLimit, progress));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // mSeekBar is null until instanceInitialize has found it, so this guard skips any earlier
        // call.
        if (mSeekBar == null) {
            return;
        }

        // A null value shows as 0 clamped, so the thumb sits at the left limit; a value outside
        // the limits is shown clamped, but the value itself is left unchanged.
        mSeekBar.setProgress(limitedProgress(getValue() == null ? 0 : getValue()));
        mSeekBar.setEnabled(isInEditableState());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, including the setProgress calls here and in invalidateView,
        // arrives with fromUser false and is ignored, so it never loops back into setValue.
        if (!fromUser) {
            return;
        }

        int limited = limitedProgress(progress);
        if (limited != progress) {
            seekBar.setProgress(limited);
        }
        setValue(limited);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyListenerOfStartEditing();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyListenerOfEndEditing();
    }
}
