/*
 * Phone-order version of the payments screen that keeps the sub-page area collapsed behind a
 * tappable "paying now" row. Tapping the row opens the area, and pressing the numpad's Enter
 * closes it and writes the current paying-now amount into the row. Pushing a sub-page opens the
 * area, and returning to the top sub-page closes it again. The balance row shows the order's
 * charge total, and the paying-now row is visible only in the DEFAULT state.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class PhoneOrderPaymentsFragment extends OrderPaymentsFragment {

    private TextViewFormItem mPayingNowItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mPayingNowItem = view.findViewById(R.id.payingNowItem);
        mPayingNowItem.getValueTextView().setTextColor(getResources().getColor(R.color.ic_theme_default_text_color));
        mPayingNowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubpagesConainer.setVisibility(View.VISIBLE);
            }
        });

        // The area starts collapsed, so only the summary rows show until the paying-now row is
        // tapped.
        mSubpagesConainer.setVisibility(View.GONE);
        mBalanceItem.setTitle(LocalizationManager.getString(R.string.balance));

        // The Enter key is shown so the numpad has a way to confirm and collapse the area.
        mTopSubpageFragment.setShowEnterButton(true);
        mTopSubpageFragment.setListener(new NumpadFragment.EventListener() {
            @Override
            public void onNumpadDidPressEnter(NumpadFragment fragment) {
                mSubpagesConainer.setVisibility(View.GONE);
                // The row is refreshed only on Enter, not on each value change, so it shows the
                // last confirmed amount.
                mPayingNowItem.setValue(Money.formatCurrency(getPayingNowAmount()));
            }

            @Override
            public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
            }
        });

        return view;
    }

    @Override
    public void invalidateView() {
        super.invalidateView();

        DBOrder order = getOrder();
        if (getView() != null && order != null) {
            mPayingNowItem.setValue(Money.formatCurrency(getPayingNowAmount()));
            // The balance row shows the order's charge total; both rows update only when a view
            // and an order exist.
            mBalanceItem.setValue(Money.formatCurrency(order.getChargeTotal()));
        }
    }

    @Override
    protected void setState(State state) {
        super.setState(state);

        // Every state other than DEFAULT hides the paying-now row.
        mPayingNowItem.setVisibility(state == State.DEFAULT ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void returnToTopSubpage() {
        super.returnToTopSubpage();

        mSubpagesConainer.setVisibility(View.GONE);
    }

    @Override
    protected void pushSubpage(PaymentMethodPageFragment pageFragment) {
        super.pushSubpage(pageFragment);

        mSubpagesConainer.setVisibility(View.VISIBLE);
    }
}
