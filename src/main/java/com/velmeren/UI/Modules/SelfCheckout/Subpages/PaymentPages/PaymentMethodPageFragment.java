/*
 * Self-checkout payment page contract: the pay button calls validateInput, then processPayment,
 * and the button is shown by default.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

public abstract class PaymentMethodPageFragment extends com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment {
    public abstract boolean validateInput();
    public abstract void processPayment();
    protected boolean showPayButton() {
        return true;
    }
}
