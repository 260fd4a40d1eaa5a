/*
 * Number input with plus and minus buttons that step the value by one. The value is kept within a
 * minimum and maximum, and a value outside them is clamped and marked invalid. Both buttons follow
 * the item's editable state.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;

public class StepperNumberInputFromItem extends NumberInputFormItem {

    private Integer mMaxValue;
    private Integer mMinValue;

    protected Button mPlusButton;
    protected Button mMinusButton;
    private View mMainContainer;

    /**
     * /// ---
     * Constructor and initialize
     */
    public StepperNumberInputFromItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mPlusButton = (Button) findViewById(R.id.plusButton);
        mMinusButton = (Button) findViewById(R.id.minusButton);
        mMainContainer = findViewById(R.id.main_container);

        mPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                increaseValue();

            }
        });

        mMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                decreaseValue();

            }
        });

        if(mMainContainer != null) {
            // The whole container also takes clicks, with this item as the listener.
            mMainContainer.setOnClickListener(this);
        }
    }

    public Integer getMaxValue() {
        // With no maximum set, the limit is 100000; the minimum below defaults to -100000.
        return mMaxValue == null ? 100000 : mMaxValue;
    }

    public Integer getMinValue() {
        return mMinValue == null ? -100000 : mMinValue;
    }

    public void setMaxValue(Integer mMaxValue) {
        this.mMaxValue = mMaxValue;
    }

    public void setMinValue(Integer mMinValue) {
        this.mMinValue = mMinValue;
    }

    /**
     * /// ---
     * Properties
     */
    @Override
    public void setValue(Number value) {
        // Out-of-range values are clamped and flagged, not rejected. With a maximum of 5 and a
        // value of 5, pressing plus gives 6, which is stored as 5 and shows the failed state.
        if(value.intValue() < getMinValue()) {
            value = getMinValue();
            showFailedValidationState();
        }

        if(value.intValue() > getMaxValue()) {
            value = getMaxValue();
            showFailedValidationState();
        }

        super.setValue(value);
    }

    /**
     * /// ---
     * Methods and event handlers
     */
    @Override
    protected void invalidateView() {
        super.invalidateView();

        // The buttons are enabled only while the item is editable, so a read-only item cannot be
        // stepped.
        if (mPlusButton != null) mPlusButton.setEnabled(isInEditableState());
        if (mMinusButton != null) mMinusButton.setEnabled(isInEditableState());
    }

    private void increaseValue() {
        // Goes through setValue, so stepping past a bound clamps at the bound.
        setValue(getValue().intValue() + 1);
    }

    private void decreaseValue() {
        setValue(getValue().intValue() - 1);
    }

    /*************************************************
     * Layout
     *************************************************/
    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_number_input_stepper;
    }
}
