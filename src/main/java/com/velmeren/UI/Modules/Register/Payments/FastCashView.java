/*
 * A row of four quick-cash buttons offering the bill denominations at or above a given amount.
 * setValue stores the amount, and invalidateView fills the buttons from getAdjustedDenominations,
 * hiding the ones it doesn't need. Each button's tag holds its amount, which onClick passes to the
 * listener.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velmeren.Helpers.Money;
import com.velmeren.R;

import java.text.DecimalFormat;
import java.util.Arrays;

public class FastCashView extends FrameLayout implements View.OnClickListener {
    private double mValue;
    /**
     * The "#" pattern gives whole numbers only, so 20.0 shows as 20.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#");
    /**
     * Must stay in ascending order, because getAdjustedDenominations stops at the first entry that
     * is at least the value.
     */
    private static final double[] mDenominations = {1.0, 5.0, 10.0, 20.0, 50.0, 100.0};

    public interface EventListener {
        void onFastCashMoneyAmountSelected(double moneyAmount);
    }

    public static double getHighestDenomination() {
        return mDenominations[mDenominations.length - 1];
    }

    private EventListener mListener;

    private int mResourceId;
    private Button mFirstButton;
    private Button mSecondButton;
    private Button mThirdButton;
    private Button mFourthButton;

    public FastCashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FastCashView, 0, 0);

        // The layout comes from the fastCashLayout attribute and falls back to view_fast_cash. It
        // must define all four button ids, since each one is used without a null check.
        mResourceId = a.getResourceId(R.styleable.FastCashView_fastCashLayout, R.layout.view_fast_cash);
        a.recycle();

        instanceInitialize();
        invalidateView();
    }

    /**
     * Affects only a later instanceInitialize call; the current buttons are not inflated again.
     */
    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(mResourceId, this, true);

        mFirstButton = inflatedView.findViewById(R.id.first_button);
        mSecondButton = inflatedView.findViewById(R.id.second_button);
        mThirdButton = inflatedView.findViewById(R.id.third_button);
        mFourthButton = inflatedView.findViewById(R.id.fourth_button);

        mFirstButton.setOnClickListener(this);
        mSecondButton.setOnClickListener(this);
        mThirdButton.setOnClickListener(this);
        mFourthButton.setOnClickListener(this);

        invalidateView();
    }

    /**
     * Fills buttons in order and hides any past the end of the list. A value of 7 gives 10, 20, 50
     * and 100 on all four buttons. A value of 30 gives 50 and 100, hiding the third and fourth. A
     * value of 0 shows 1, 5, 10 and 20, so 50 and 100 are never offered.
     */
    public void invalidateView() {
        double[] values = this.getAdjustedDenominations();
        Button[] buttons = {mFirstButton, mSecondButton, mThirdButton, mFourthButton};

        int counter = 0;
        for (Button button : buttons) {
            if (counter > values.length-1) {
                button.setVisibility(GONE);
            }
            else {
                button.setVisibility(VISIBLE);
                double value = values[counter];
                button.setText(Money.formatCurrency(value, mDecimalFormat));
                button.setTag(value);
            }
            counter++;
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the Double stored in invalidateView, unboxed here.
        double value = (double) view.getTag();

        if (getListener() != null) {
            getListener().onFastCashMoneyAmountSelected(value);
        }
    }

    public void setValue(final double value) {
        mValue = value;
        invalidateView();
    }

    public double[] getAdjustedDenominations() {
        double value = mValue;
        // If no denomination reaches the value, the index stays at the length and the result is
        // empty. A value of 150 gives an empty array, so all four buttons are hidden.
        int firstIndex = mDenominations.length;

        for (int i = 0; i < mDenominations.length; i++) {
            double denomination = mDenominations[i];
            if (denomination >= value) {
                firstIndex = i;
                break;
            }
        }

        firstIndex = Math.min(mDenominations.length, firstIndex);

        return Arrays.copyOfRange(mDenominations, firstIndex, mDenominations.length);
    }
}
