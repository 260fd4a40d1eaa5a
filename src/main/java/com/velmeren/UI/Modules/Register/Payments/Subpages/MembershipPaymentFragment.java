/*
 * Pays the order from the customer's membership through a web payment task with no on-screen form.
 * createWebTask builds that task for the order's customer, and its listener records the result.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.WebTask;

public class MembershipPaymentFragment extends WebPaymentWithoutUiFragment {

    @Override
    protected WebTask createWebTask() {
        DBOrder order = getOrder();

        // Always sent as a charge, with the refund flag false and no extra request parameters, for
        // the full payment amount.
        return new WebPaymentTask(
                WebPaymentTask.WebPaymentType.Membership,
                order.customerId,
                null,
                getFullPaymentAmount(),
                false,
                true,
                null,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(final WebPaymentTask task, boolean success, String errorMessage, WebPaymentTask.WebPaymentResponse response) {
                        // A failure shows the error and cancels the payment. A success prepares a
                        // payment from the amount in the response and records its type id and
                        // transaction data before notifying the listener.
                        if (!success) {
                            ICAlertDialog.toastError(errorMessage);
                            notifyListenerOfCancelledPayment(null);
                        } else {
                            DBPayment payment = preparePayment(response.amount);
                            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                            payment.externalTransactionData = response.transactionData;
                            notifyListenerOfFinishedPayment(payment);
                        }
                    }
                });
    }
}
