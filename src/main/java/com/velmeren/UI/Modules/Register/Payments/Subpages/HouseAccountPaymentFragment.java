/*
 * Charges the customer's house account for the order through a web payment task, with no form
 * input. The view shows the requested total and starts the request at once unless a tip prompt is
 * shown; in that case onTipsReceived starts it. The customer's cell phone and PIN go into the
 * request. The completion listener turns a success into an account payment, or shows a toast and
 * cancels. Cancelling asks for confirmation and stops the running task, and completion dismisses
 * the confirmation if it is open.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

public class HouseAccountPaymentFragment extends PaymentMethodPageFragment {
    private TextView mTotalTextView;
    /**
     * Kept so that a completing task can close a confirmation that is still open.
     */
    private AlertDialog mCancelDialog;
    /**
     * Non-null only while a request runs; it is cleared on completion or when a confirmed cancel
     * stops it.
     */
    private WebPaymentTask mHouseAccountTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_houseaccount_payment, container, false);

        mTotalTextView = (TextView) view.findViewById(R.id.total_text_view);
        mTotalTextView.setText(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_total), Money.formatCurrency(getRequestedPaymentAmount())));

        // A false result means no tip prompt was shown, so the payment starts now. Otherwise
        // onTipsReceived starts it once tips arrive.
        if(!promptForTips()) {
            processHouseAccountPayment();
        }

        return view;
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        processHouseAccountPayment();
    }

    private void processHouseAccountPayment(){
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // A customer that fails isValidCustomer cancels the payment without a message, and no
        // request is sent.
        if(!DBCustomer.isValidCustomer(customer)){
            notifyListenerOfCancelledPayment(null);
            return;
        }

        Map<String, Object> request = new HashMap<>();
        request.put("cellPhone", customer.cellPhone);
        request.put("pin", customer.pinCode);

        // The refund flag comes from the order total. A total of -12.50 sends the request as a
        // refund, while a total of zero or more sends a charge.
        mHouseAccountTask = new WebPaymentTask(
                WebPaymentTask.WebPaymentType.HouseAccount,
                order.customerId,
                null,
                getFullPaymentAmount(),
                order.total < 0,
                true,
                request,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(final WebPaymentTask task, boolean success, String errorMessage, WebPaymentTask.WebPaymentResponse response) {
                        if (success){
                            // Fills a DBAccountPayment instead of the default payment type, using
                            // the amount reported in the response.
                            DBPayment payment = preparePayment(new DBAccountPayment(), response.amount);
                            payment.externalTransactionData = response.transactionData;
                            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                            notifyListenerOfFinishedPayment(payment);
                        }
                        else{
                            ICAlertDialog.toastError(errorMessage);
                            notifyListenerOfCancelledPayment(null);
                        }

                        // Cleared so that a later confirmed cancel does not try to stop a finished
                        // task.
                        mHouseAccountTask = null;

                        if (mCancelDialog != null)
                            mCancelDialog.dismiss();
                    }
                }
        );

        mHouseAccountTask.execute();
    }

    @Override
    public void requestToCancelPayment() {
        // Cancelling always asks for confirmation first. Choosing wait has no listener and leaves
        // the task running; confirming stops any running task and then lets the base class cancel.
        mCancelDialog = ICAlertDialog.confirm(
                R.string.request_in_progress,
                R.string.are_you_want_to_cancel_task,
                R.string.i_understand_proceed,
                R.string.wait,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mHouseAccountTask != null) {
                            mHouseAccountTask.stop();
                            mHouseAccountTask = null;
                        }
                        HouseAccountPaymentFragment.super.requestToCancelPayment();
                    }
                },
                null);
    }
}
