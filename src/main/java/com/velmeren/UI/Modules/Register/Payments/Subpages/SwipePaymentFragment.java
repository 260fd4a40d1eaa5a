/*
 * Card-swipe variant of the credit card payment page. It reuses the inherited request and marks it
 * as a swipe carrying the swipe field's text. Its form reset hides the manual-entry and token
 * fields, so only the swipe field remains active.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

public class SwipePaymentFragment extends CreditCardPaymentFragment {
    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        // Building on the inherited request keeps the order and customer fields filled, and only
        // the type and swipe data change here.
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Swipe;
        request.swipeData = mSwipeDataItem.getValue();
        return request;
    }

    @Override
    public void showPaymentForm() {
        // Nothing happens until the form exists. The reset clears the signature, the tip and any
        // earlier swipe data before focusing the swipe field.
        if (mForm != null) {
            setSignature(null);
            setTipAmount(0);

            mSwipeDataItem.setValue("");

            mCardNumberItem.setVisibility(View.GONE);
            mCvvItem.setVisibility(View.GONE);
            mExpirationDateItem.setVisibility(View.GONE);
            mTokenItem.setVisibility(View.GONE);

            mSwipeDataItem.requestFocus();
            mSwipeDataItem.setActivated(true);
            setState(CreditCardPaymentFragment.State.DEFAULT);
        }
    }
}
