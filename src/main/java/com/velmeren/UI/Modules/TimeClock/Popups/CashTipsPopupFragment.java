/*
 * Lets an employee enter cash tips on a numpad and stores them against a time clock entry. A
 * NumpadFragment is placed as a child fragment, and each value change is shown as formatted
 * currency. Pressing enter rounds the value to cents, saves a DBTip linked to the entry and
 * notifies the listener. The entry must be set through setTimeClock before enter is pressed, or
 * nothing is saved.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class CashTipsPopupFragment extends TimeClockPopupFragment
    implements NumpadFragment.EventListener {

    public interface EventListener {
        void onCashTipsDeclared(CashTipsPopupFragment fragment);
    }

    private NumpadFragment mNumPadFragment;
    private TextView mTipAmountTextView;

    private EventListener mEventListener;
    private DBTimeClock mTimeClock;

    /**
     * The numpad is built once, together with the fragment, so the same instance is configured and
     * placed again each time the view is created.
     */
    public CashTipsPopupFragment() {
        mNumPadFragment = new NumpadFragment(R.layout.fragment_custom_tip_numpad);
    }

    public void setTimeClock(DBTimeClock timeClock) {
        mTimeClock = timeClock;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                380,
                mDisplayMetrics);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                500,
                mDisplayMetrics);

        window.setLayout(width, height);

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTipAmountTextView = view.findViewById(R.id.value_text_view);

        mNumPadFragment.setEnterButtonTitle(LocalizationManager.getString(R.string.app_general_done));
        mNumPadFragment.setListener(this);

        // Each newly created view starts the numpad at zero.
        mNumPadFragment.setValue(0d);

        // Uses replace rather than add, so a recreated view holds one numpad in the container, not
        // a second copy.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.custom_tip_numpad_container, mNumPadFragment)
                .commit();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpad, Number newValue) {
        mTipAmountTextView.setText(Money.formatCurrency(newValue.doubleValue()));
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpad) {
        Double declaredAmount = Money.roundToCents(numpad.getValue().doubleValue());
        // Nothing is saved or reported when no entry is set or when the rounded amount is zero.
        // The popup never dismisses itself here, so it stays open either way.
        if (mTimeClock == null || declaredAmount == 0d) {
            return;
        }

        // The tip is saved before the listener is notified, so the listener sees it already
        // stored.
        new DBTip(mTimeClock, declaredAmount).saveWithoutRelations();

        if (mEventListener != null) {
            mEventListener.onCashTipsDeclared(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_time_clock_cash_tips;
    }
}
