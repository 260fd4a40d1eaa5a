/*
 * Credit card screen where card details are typed in by hand rather than swiped or taken from a
 * token.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

import java.util.Date;

public class ManualEntryPaymentFragment extends CreditCardPaymentFragment {

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        // Starts from the parent's request for this order and customer, then overrides only the
        // type and the three card fields.
        CreditCardPaymentTask.CreditCardPaymentRequest request =
                super.getCreditCardPaymentRequest(order, customer);

        // set payment type
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Entry;

        // credit card number
        request.creditCardNumber = mCardNumberItem.getValue();

        // expiration date
        request.expirationDate = mExpirationDateItem.getValue();

        // cvv
        request.cvv = mCvvItem.getValue();

        return request;
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null) return;

        // Showing the form again clears the signature and tip and empties the card fields, with
        // the expiry picker defaulting to today. This keeps values from an earlier attempt from
        // being reused. The swipe and token rows are hidden.
        setSignature(null);
        setTipAmount(0);

        mSwipeDataItem.setVisibility(View.GONE);
        mCardNumberItem.setValue("");
        mCvvItem.setValue("");
        mExpirationDateItem.setValue(null);
        mExpirationDateItem.setDefaultDate(new Date());
        mTokenItem.setVisibility(View.GONE);

        setState(State.DEFAULT);
    }
}
