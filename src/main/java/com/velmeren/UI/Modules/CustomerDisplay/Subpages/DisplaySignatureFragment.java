/*
 * Collects the customer's signature for an order on the display and shows the payment method with
 * the total plus tip. setOrderInfo and onViewCreated both call invalidateView, which waits until
 * the view exists. When the SignatureView reports a submitted signature, it is sent with the order
 * through CustomerDisplayClient, and the host is then told through onSignatureSend.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplaySignatureFragment extends ICFragment implements SignatureView.EventListener {

    /**
     * Implemented by the host; onSignatureSend is called after the signature has been passed to
     * the client.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSignatureSend();
    }

    private SignatureView mSignatureView;
    private OrderInfo mOrderInfo;

    private TextView mTotalTextView;

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_signature, container, false);

        mSignatureView = (SignatureView) view.findViewById(R.id.signature_view);
        mTotalTextView = (TextView) view.findViewById(R.id.total_text_view);

        mSignatureView.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public DisplaySignatureFragment.EventListener getListener() {
        return (DisplaySignatureFragment.EventListener) super.getListener();
    }

    /*
     * Display settings
     */

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // For example, payment method Card with a total of 40.00 and a tip of 5.00 gives "Card :
        // 45.00"; with no order the text is cleared.
        mTotalTextView.setText(mOrderInfo == null ? null
                : String.format("%s : %s",
                mOrderInfo.getPaymentMethod(),
                Money.formatCurrency(mOrderInfo.getTotal() + mOrderInfo.getPaymentTipAmount())));
    }

    /*
     * Events
     */

    @Override
    public void onSignatureSubmitted(String signature) {
        // The signature is handed to the client first; the listener is told afterwards, and only
        // if one is set.
        CustomerDisplayClient.getInstance().sendSignature(mOrderInfo, signature);

        if (getListener() != null) {
            getListener().onSignatureSend();
        }
    }
}
