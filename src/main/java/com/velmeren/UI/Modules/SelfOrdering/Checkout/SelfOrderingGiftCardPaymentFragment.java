/*
 * Adapts the register's gift card payment screen into a self-ordering payment page by hosting it
 * as a child fragment and forwarding to it. Each setter updates both this page and the inner
 * fragment, so the inner one sees the same order, amount, listener and method. Validation and
 * payment processing are handed to it as well, and this page shows no pay button of its own.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentMethodPageFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingGiftCardPaymentFragment extends PaymentMethodPageFragment {
    /**
     * Built at field initialization, so setters called before the view exists already reach it.
     */
    private GiftCardPaymentFragment mGiftCardPaymentFragment = createGiftCardFragment();

    private GiftCardPaymentFragment createGiftCardFragment() {
        GiftCardPaymentFragment giftCardPaymentFragment = new GiftCardPaymentFragment();
        // Uses the self-ordering gift card layout and turns off the inner fragment's default
        // background.
        giftCardPaymentFragment.setLayoutResId(R.layout.fragment_so_gift_card);
        giftCardPaymentFragment.setSetDefaultBackground(false);

        return giftCardPaymentFragment;
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mGiftCardPaymentFragment.setOrder(order);
    }

    @Override
    public void setRequestedPaymentAmount(double amount) {
        super.setRequestedPaymentAmount(amount);

        mGiftCardPaymentFragment.setRequestedPaymentAmount(amount);
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);

        mGiftCardPaymentFragment.setListener(listener);
    }

    @Override
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        super.setPaymentMethod(paymentMethod);

        mGiftCardPaymentFragment.setPaymentMethod(paymentMethod);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inner fragment fills the container of a plain popup layout.
        View rootView = inflater.inflate(R.layout.popup_container, container, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mGiftCardPaymentFragment)
                .commit();

        return rootView;
    }

    @Override
    protected boolean showPayButton() {
        // No pay button here; payment runs through the delegated processPayment.
        return false;
    }
    @Override
    public boolean validateInput() {
        return mGiftCardPaymentFragment.validate();
    }

    @Override
    public void processPayment() {
        mGiftCardPaymentFragment.processPayment();
    }
}
