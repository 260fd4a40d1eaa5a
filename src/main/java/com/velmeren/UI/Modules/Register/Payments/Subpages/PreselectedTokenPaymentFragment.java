/*
 * Pays an order with the card token already saved on that order rather than with card details
 * entered on screen. The payment request is built from the parent's request, then marked as a
 * token payment and given the token's id. Showing the form clears the signature and tip, hides
 * every card-entry field and then either handles a refund or starts the payment flow.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

public class PreselectedTokenPaymentFragment extends TokenPaymentFragment {
    @Override
    protected DBCreditCardToken getCreditCardToken() {
        return getOrder().getCreditCardToken();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        // Both the type and the id are set on top of the parent's request, and the id is read from
        // the order's token each time the request is built.
        CreditCardPaymentTask.CreditCardPaymentRequest creditCardPaymentRequest = super.getCreditCardPaymentRequest(order, customer);
        creditCardPaymentRequest.type = CreditCardPaymentTask.CreditCardPaymentType.Token;
        creditCardPaymentRequest.creditCardId = getCreditCardToken().id;
        return creditCardPaymentRequest;
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        // The signature and tip are reset each time the form is shown, so no values from an
        // earlier attempt carry over.
        setSignature(null);
        setTipAmount(0);

        // Swipe, number, CVV, expiry and token inputs are all hidden because the card comes from
        // the order, not from user input.
        mSwipeDataItem.setVisibility(View.GONE);
        mCardNumberItem.setVisibility(View.GONE);
        mCvvItem.setVisibility(View.GONE);
        mExpirationDateItem.setVisibility(View.GONE);
        mTokenItem.setVisibility(View.GONE);

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // A false result means no refund was handled here, so a normal payment flow starts
        // instead.
        if(!refundPaymentIfNeeded(order, customer)) {
            initiatePaymentFlow();
        }
    }
}
