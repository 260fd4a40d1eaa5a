/*
 * Adds a pay button to the self-checkout payment screen built by the base fragment. A click asks
 * the current payment page (mPaymentPage, held by the base class) to validate its input and
 * processes the payment only if validation passes. invalidateView lets each page decide whether
 * the button is shown.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;

public class PaymentFragment extends BasePaymentFragment<PaymentMethodPageFragment> {
    private Button mPayButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mPayButton = (Button)rootView.findViewById(R.id.pay_button);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processPayment runs only after validateInput returns true, so an invalid entry
                // leaves the screen as it is.
                if (mPaymentPage.validateInput()) {
                    mPaymentPage.processPayment();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Before a payment page is set, the button keeps whatever visibility it already has.
        if (mPaymentPage != null) {
            mPayButton.setVisibility(mPaymentPage.showPayButton() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_selfcheckout_payment;
    }
}
