/*
 * Money input whose numpad dialog adds a fast cash view of quick amounts. showNumpad pushes the
 * current value and this item, as listener, into the dialog's FastCashNumpadFragment. A quick
 * amount picked there is relayed back to this item. It forwards the amount to its own
 * EventListener and then handles it as if Enter had been pressed on the numpad. The value text
 * shows the formatted amount in black, followed by a smaller theme-colored "tap to change amount"
 * hint.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.FastCashView;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class FastCashFinancialFormItem extends FinancialFormItem implements FastCashView.EventListener {
    /**
     * Numpad fragment that keeps the value shown by its fast cash view and relays picks to a
     * separate listener.
     */
    public static class FastCashNumpadFragment extends FinancialNumpadFragment implements FastCashView.EventListener {
        private int mFastCashViewResource;
        private double mFastCashValue;
        private FastCashView mFastCashView;
        private View mFastCashContainer;
        private FastCashView.EventListener mListener;

        public int getFastCashViewResource() {
            return mFastCashViewResource;
        }

        public void setFastCashViewResource(int value) {
            mFastCashViewResource = value;
        }

        public FastCashNumpadFragment() {
            super(R.layout.fragment_numpad_franpos);
        }

        public FastCashView.EventListener getFastCashListener() {
            return mListener;
        }

        public void setFastCashListener(FastCashView.EventListener value) {
            mListener = value;
        }

        public double getFastCashValue() {
            return mFastCashValue;
        }

        /**
         * Redraws at once; before onCreateView the view is null and the redraw does nothing, so
         * onCreateView redraws again once the view exists.
         */
        public void setFastCashValue(double value) {
            mFastCashValue = value;
            invalidateView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                // The fast cash view and its container are optional in the layout; every later use
                // is guarded by the fast cash view being found.
                mFastCashView = (FastCashView) view.findViewById(R.id.fast_cash_view);
                mFastCashContainer = view.findViewById(R.id.fast_cash_container);

                if (mFastCashView != null) {
                    mFastCashView.setListener(this);
                    mFastCashView.setResourceId(getFastCashViewResource());
                }

                invalidateView();
            }
            return view;
        }

        /**
         * The container is hidden when the value is zero or above FastCashView's highest
         * denomination, and shown otherwise.
         */
        private void invalidateView() {
            if (mFastCashView == null) {
                return;
            }

            final boolean isZero = mFastCashValue == 0;
            final boolean isMoreThanHighestDenomination = mFastCashValue > FastCashView.getHighestDenomination();

            mFastCashView.setValue(mFastCashValue);
            mFastCashContainer.setVisibility(isZero || isMoreThanHighestDenomination ? View.GONE : View.VISIBLE);
        }

        /**
         * Picks are dropped when no listener is set.
         */
        @Override
        public void onFastCashMoneyAmountSelected(double value) {
            if (getFastCashListener() != null) {
                getFastCashListener().onFastCashMoneyAmountSelected(value);
            }
        }
    }

    /**
     * The fragment is created with the dialog, so getNumpadFragment returns the same instance each
     * time it is asked.
     */
    public static class FastCashNumpadDialog extends NumpadDialog {
        private NumpadFragment mNumpadFragment = new FastCashNumpadFragment();

        @Override
        public NumpadFragment getNumpadFragment() {
            return mNumpadFragment;
        }
    }

    public interface EventListener {
        void onFastCashAmountSelected(double amount);
    }

    private EventListener mFastCashListener;

    public FastCashFinancialFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The casts in showNumpad rely on the dialog being this class, because only its fragment is a
     * FastCashNumpadFragment.
     */
    @Override public Class<? extends NumpadDialog> getNumpadDialogClass() {
        return FastCashNumpadDialog.class;
    }

    public EventListener getFastCashListener() {
        return mFastCashListener;
    }

    public void setFastCashListener(EventListener value) {
        mFastCashListener = value;
    }

    /**
     * The listener hears the amount before the numpad's Enter handling runs.
     */
    @Override
    public void onFastCashMoneyAmountSelected(double value) {
        if (getFastCashListener() != null) {
            getFastCashListener().onFastCashAmountSelected(value);
        }
        onNumpadDidPressEnter(getNumpadDialog().getNumpadFragment());
    }

    @Override public void showNumpad() {
        // super.showNumpad runs first so the dialog and its fragment exist before the casts; a
        // fragment of another type would throw ClassCastException.
        super.showNumpad();
        ((FastCashNumpadFragment)getNumpadDialog().getNumpadFragment()).setFastCashValue(getValue());
        ((FastCashNumpadFragment)getNumpadDialog().getNumpadFragment()).setFastCashListener(this);
    }

    @Override protected void invalidateView() {
        super.invalidateView();

        if (getValueTextView() != null) {
            // Each span covers its whole string, and append keeps the spans, so the amount stays
            // black and the hint stays colored.
            Spannable priceText = new SpannableString(Money.formatCurrency(getValue().doubleValue()));
            priceText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            getValueTextView().setText(priceText);

            // Three leading spaces separate the hint from the amount, and RelativeSizeSpan 0.7f
            // draws it at 70% of the text size.
            Spannable tapToZoomText = new SpannableString("   " + LocalizationManager.getString(R.string.tap_to_change_amount));
            tapToZoomText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ic_theme_primary_color)), 0, tapToZoomText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tapToZoomText.setSpan(new RelativeSizeSpan(0.7f), 0, tapToZoomText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            getValueTextView().append(tapToZoomText);
        }
    }

    @Override
    public int getNumpadFragmentLayoutId() {
        return R.layout.fragment_numpad_franpos;
    }
}
