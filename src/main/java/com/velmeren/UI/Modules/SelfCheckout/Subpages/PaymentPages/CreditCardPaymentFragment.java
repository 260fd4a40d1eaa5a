/*
 * Payment page for payment method id 4 that shows only its layout; the input check always returns
 * false and processing does nothing.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.R;

public class CreditCardPaymentFragment extends PaymentMethodPageFragment {

    public CreditCardPaymentFragment() {
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return PaymentMethod.getPaymentMethodWithId(4);
    }

    @Override
    public boolean validateInput() {
        return false;
    }

    @Override
    public void processPayment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfcheckout_creditcard_payment, container, false);
    }
}
