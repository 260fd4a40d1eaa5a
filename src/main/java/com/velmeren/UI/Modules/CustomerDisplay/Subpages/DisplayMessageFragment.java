/*
 * Shows the payment state on the customer display: the payment method with the amount being
 * charged, a subtitle that breaks that amount into parts, and a status message. The data comes
 * from an OrderInfo set by the caller. Rendering runs both when the info is set and when the view
 * is created, so it works in either order.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayMessageFragment extends ICFragment {
    private TextView mTotalTextView;
    private TextView mSubTitleTextView;
    private TextView mMessageTextView;

    private OrderInfo mOrderInfo;

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_payment, container, false);
        mTotalTextView = view.findViewById(R.id.total_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);
        mMessageTextView = view.findViewById(R.id.message_text_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Does nothing until both the view and the order info exist. Whichever of them arrives second
     * triggers the real render.
     */
    public void invalidateView() {
        if (getView() == null || mOrderInfo == null) {
            return;
        }

        double balanceDue = mOrderInfo.getBalanceDue();
        double orderTip = mOrderInfo.getOrderTipAmount();
        double paymentTip = mOrderInfo.getPaymentTipAmount();

        // The headline adds the payment tip to the balance due. For example, a balance of 20.00
        // and a payment tip of 3.00 shows the method followed by 23.00.
        String totalText = String.format("%s: %s", mOrderInfo.getPaymentMethod(), Money.formatCurrency(balanceDue + paymentTip));
        mTotalTextView.setText(totalText);

        DBCompany company = DBCompany.currentCompany();
        boolean tipsEnabled = company != null && company.tipsEnabled;

        // With tips off, the subtitle is just the balance due. With tips on, it also shows the
        // payment tip, plus the order tip when that tip is above zero.
        String subtitle = Money.formatCurrency(balanceDue);
        if (tipsEnabled) {
            if (orderTip > 0) {
                subtitle = LocalizationManager.getString(R.string.payment_dialog_total_with_extra_tip,
                        subtitle, Money.formatCurrency(orderTip), Money.formatCurrency(paymentTip));
            } else {
                subtitle = LocalizationManager.getString(R.string.payment_dialog_total_with_tip,
                        subtitle, Money.formatCurrency(paymentTip));
            }
        }
        mSubTitleTextView.setText(subtitle);
        mMessageTextView.setText(mOrderInfo.getMessage());

        // Only PAYMENT_ERROR switches the message to the warning color; every other state uses the
        // selected color.
        boolean error = mOrderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_ERROR;
        int color = error ? R.color.ic_theme_default_warning_color : R.color.ic_theme_selected_color;
        mMessageTextView.setTextColor(getActivity().getResources().getColor(color));
    }
}
