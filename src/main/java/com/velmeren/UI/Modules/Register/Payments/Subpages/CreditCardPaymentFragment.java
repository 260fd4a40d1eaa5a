/*
 * Collects card details, then tips and a signature, and runs a card payment task. The page moves
 * between three states, and each state shows exactly one of the wait text, the form or the
 * signature pad. The Next button validates the form, then prompts for tips and then for a
 * signature. Each step that takes over the flow resumes it later through onTipsReceived or
 * onSignatureReceived, which lead to processPayment. The completion listener either finalizes the
 * payment from the response or shows the error and cancels.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.PinInputFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.CreditCardNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.FutureDateValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;

public abstract class CreditCardPaymentFragment extends BaseCreditCardPaymentFragment  {

    //region Fields
    protected State mState;

    protected TextView mWaitTextView;

    protected View mSignatureContainer;
    protected SignatureView mSignatureView;
    protected TextView mSignatureTotalTextView;

    protected View mFormContainer;
    protected TextView mFormTotalTextView;
    protected Form mForm;
    protected TextInputFormItem mSwipeDataItem;
    protected TextInputFormItem mCardNumberItem;
    protected PinInputFormItem mCvvItem;
    protected DateFormItem mExpirationDateItem;
    protected OptionFormItem mTokenItem;
    protected Button mNextButton;
    //endregion

    //region State
    protected enum State {
        DEFAULT,
        LOADING,
        SIGNATURE
    }

    protected State getState() {
        return mState;
    }

    /**
     * The field is set even without an activity. In that case the view is only refreshed by the
     * next invalidateView, for example the one triggered from onViewCreated.
     */
    protected void setState(State value) {
        mState = value;

        if (getActivity() == null) { return; }
        invalidateView();
        // The redraw is also posted through runOnUiThread, so a call coming from a task callback
        // still gets a refresh on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateView();
            }
        });
    }

    protected void invalidateView() {
        if (getView() == null) { return; }
        boolean isLoadingState = mState == State.LOADING;
        mWaitTextView.setVisibility(isLoadingState ? View.VISIBLE : View.GONE);

        boolean isDefaultState = mState == State.DEFAULT;
        mFormContainer.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);

        boolean isSignatureState = mState == State.SIGNATURE;
        mSignatureContainer.setVisibility(isSignatureState ? View.VISIBLE : View.GONE);

        // The signature screen shows the full payment amount, while the form shows the requested
        // amount.
        mSignatureTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));
        mFormTotalTextView.setText(Money.formatCurrency(getRequestedPaymentAmount()));
    }
    //endregion

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_credit_card_payment, container, false);

        mWaitTextView = (TextView)contentView.findViewById(R.id.please_wait_text_view);

        mSignatureContainer = contentView.findViewById(R.id.signature_container);
        mSignatureView = (SignatureView)contentView.findViewById(R.id.signature_view);
        mSignatureTotalTextView = (TextView)contentView.findViewById(R.id.signature_total_text_view);

        mFormContainer = contentView.findViewById(R.id.form_container);
        mFormTotalTextView = (TextView)contentView.findViewById(R.id.form_total_text_view);
        mForm = (Form)contentView.findViewById(R.id.form);
        mSwipeDataItem = (TextInputFormItem)contentView.findViewById(R.id.swipeDataItem);
        mCardNumberItem = (TextInputFormItem)contentView.findViewById(R.id.cardNumberItem);
        mCvvItem = (PinInputFormItem)contentView.findViewById(R.id.cvvItem);
        mExpirationDateItem = (DateFormItem)contentView.findViewById(R.id.expirationDateItem);
        mTokenItem = (OptionFormItem)contentView.findViewById(R.id.tokenItem);
        mNextButton = (Button)contentView.findViewById(R.id.next_button);

        mSwipeDataItem.addValidator(new NonEmptyStringValidator());
        mCardNumberItem.addValidator(new CreditCardNumberValidator(true));
        // The CVV must be 3 or 4 characters long.
        mCvvItem.addValidator(new StringLengthValidator(true, 3, 4));
        mExpirationDateItem.addValidator(new FutureDateValidator(true));
        mTokenItem.addValidator(new NonEmptyObjectValidator());

        mSignatureView.setListener(this);
        mNextButton.setOnClickListener(mNextButtonOnClickListener);

        return contentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPaymentForm();
    }

    @Override
    public void requestToCancelPayment() {
        // Cancelling is refused while a signature is pending or an operation is running; only
        // DEFAULT passes the request on to the base class.
        if (getState() == State.SIGNATURE) {
            ICAlertDialog.warning(R.string.please_finish_the_transaction);
        } else if (getState() == State.LOADING) {
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
        } else {
            super.requestToCancelPayment();
        }
    }
    //endregion

    //region Next button
    private View.OnClickListener mNextButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initiatePaymentFlow();
        }
    };

    protected void initiatePaymentFlow() {
        // Each check that returns true ends the click. Tips continue in onTipsReceived and a
        // signature continues in onSignatureReceived, so processPayment is reached only once.
        if (!mForm.validateItemValues()) { return; }

        if (promptForTips()) { return; }

        if (showSignature()) { return; }

        processPayment();
    }
    //endregion

    //region Default screen
    public void showPaymentForm() {
        // Before onCreateView the form is null and nothing is reset. Otherwise the signature, tip,
        // card number, CVV and expiry date are cleared, but the swipe data and token items are
        // kept.
        if (mForm != null) {
            setSignature(null);
            setTipAmount(0.0d);

            mCardNumberItem.setValue("");
            mCvvItem.setValue("");
            mExpirationDateItem.setValue(null);

            setState(State.DEFAULT);
        }
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        // The form is not validated again after tips; the flow continues straight to the signature
        // step or to payment.
        if (!showSignature()) {
            processPayment();
        }
    }

    @Override
    protected void onWaitingForTips() {
        // While tips are awaited, the page shows the wait text and cancelling is refused.
        setState(State.LOADING);
    }
    //endregion

    //region Signature
    @Override
    protected void onSignatureReceived(String signatureData) {
        super.onSignatureReceived(signatureData);
        processPayment();
    }

    protected boolean isSignatureEnabled() {
        return DBCompany.requireSignature();
    }

    private boolean showSignature() {
        // With a customer display that can capture signatures, the display is asked for one and
        // the register waits in LOADING.
        boolean signatureNeededExternally = isSignatureEnabled() && DBCustomerDisplay.canCaptureSignature();
        // Trace: with signatures disabled, the method returns false and leaves the state alone. If
        // signatures are enabled and the display can capture one, the display is pushed to
        // SIGNATURE and the page goes to LOADING. If signatures are enabled and the display cannot
        // capture, the page goes to SIGNATURE. Because signatureNeededExternally implies
        // isSignatureEnabled, the result equals isSignatureEnabled().
        State nextState = State.SIGNATURE;

        if (signatureNeededExternally) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
            mWaitTextView.setText(R.string.cc_payment_waiting_for_signature);
            nextState = State.LOADING;
        }

        if (isSignatureEnabled() && !signatureNeededExternally) {
            nextState = State.SIGNATURE;
        }

        if (signatureNeededExternally || isSignatureEnabled()) {
            setState(nextState);
            return true;
        }

        return false;
    }
    //endregion

    //region Credit Card Payment
    protected void processPayment() {
        // Resets the wait text, since the external signature path may have left the
        // waiting-for-signature message in it.
        mWaitTextView.setText(R.string.please_wait);
        setState(State.LOADING);

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // The task is built through createPaymentTask, so subclasses can replace the request or
        // the listener.
        CreditCardPaymentTask paymentTask = createPaymentTask(order, customer);
        paymentTask.execute();
    }

    protected CreditCardPaymentTask.CreditCardPaymentCompletionListener getCompletionListener(DBOrder order) {
        return new CreditCardPaymentTask.CreditCardPaymentCompletionListener() {
            @Override public void onCreditCardPaymentCompleted(CreditCardPaymentTask task, boolean status, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                if (status) {
                    finalizePayment(response);
                } else {
                    // On failure the message is toasted and the payment is cancelled with null.
                    ICAlertDialog.toastError(message);
                    notifyListenerOfCancelledPayment(null);
                }
            }
        };
    }

    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = new CreditCardPaymentTask.CreditCardPaymentRequest();
        request.temporaryOrderId = order.temporaryOrderId;
        // The order must have a customer, because its id is read without a null check.
        request.customerId = customer.id;
        // The ticket total adds the tip to the order total, for example 40.00 + 5.00 = 45.00. The
        // payment amount is the full payment amount, which can differ when payments are split.
        request.ticketTotal = order.total + getTipAmount();
        request.paymentAmount = getFullPaymentAmount();
        request.isRefund = isRefund();
        request.paymentsSplited = order.isPaymentsSplitted;
        request.paymentsSplitNumber = order.getPaymentSplitNumber();

        return request;
    }

    protected CreditCardPaymentTask createPaymentTask(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask paymentTask = new CreditCardPaymentTask(getCreditCardPaymentRequest(order, customer), getCompletionListener(order));

        return paymentTask;
    }

    //endregion

    //region Payment finalization
    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse paymentResponse) {
        // Math.abs keeps the recorded amount non-negative whatever the response's sign, so -25.00
        // becomes 25.00.
        DBPayment payment = preparePayment(Math.abs(paymentResponse.amount.doubleValue()));
        payment.signature = this.getSignature();
        payment.creditCardProviderId = paymentResponse.creditCardProviderId;
        payment.externalTransactionData = paymentResponse.transactionData;

        // Passes the payment to the base finalizePayment, which saves the card token before
        // notifying the listener.
        finalizePayment(payment);
    }
    //endregion
}
