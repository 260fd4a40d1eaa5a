/*
 * Refunds to the credit card that paid the previous order. showPaymentForm first waits on a
 * running void task or lets refundPaymentIfNeeded handle the order. It then looks up the previous
 * order, its customer and its largest paid credit card payment, cancelling if any of them is
 * missing, and refunds at most that payment's amount. A custom void completion listener finalizes
 * or cancels, unless the original payment is already void. A failed void falls back to a refund.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

public class LinkedCreditCardRefundFragment extends TokenPaymentFragment {

    @Override
    public void showPaymentForm() {
        if (mForm == null) return;

        // A running void task keeps the screen in LOADING instead of starting another operation.
        if (mCreditCardVoidTask != null) {
            setState(State.LOADING);
            return;
        }

        DBOrder order = getOrder();

        // If the inherited refund path handles the order, nothing else happens here.
        if (refundPaymentIfNeeded(order, order.getCustomer()))
            return;

        DBOrder previousOrder = order.getPreviousOrder();
        if (previousOrder == null) {
            requestToCancelPayment();
            return;
        }

        DBCustomer previousOrderCustomer = previousOrder.getCustomer();
        if (previousOrderCustomer == null) {
            requestToCancelPayment();
            return;
        }

        DBPayment previousOrderPayment = order.getPreviousOrderPaymentWithMaxAmount(
                PaymentMethod.Type.CreditCard,
                null,
                DBPayment.PaymentStatus.PAID
        );

        if (previousOrderPayment == null) {
            requestToCancelPayment();
            return;
        }

        hideAllUiElements();
        // The refund is capped at the original charge. Requesting 50 against a payment of -30
        // takes the absolute value 30 and refunds 30; requesting 20 refunds 20.
        double origPaymentAmount = Math.abs(previousOrderPayment.paymentAmount);
        double refundAmount = Math.min(getRequestedPaymentAmount(), origPaymentAmount);

        refundPayment(previousOrder, previousOrderCustomer, previousOrderPayment, refundAmount);
    }

    @Override
    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        DBPayment originalPayment = getOriginalPayment();
        // An already-void original payment keeps the inherited listener. Otherwise the listener
        // below clears the task, then finalizes with the response or shows a toast and cancels.
        if (originalPayment != null && originalPayment.isVoid()) {
            return super.getVoidCompletionListener();
        }
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String errorMessage, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                mCreditCardVoidTask = null;

                if (success) {
                    finalizePayment(response);
                } else {
                    ICAlertDialog.toastError(errorMessage);
                    notifyListenerOfCancelledPayment(null);
                }
            }
        };
    }

    @Override
    protected boolean shouldFallbackOnRefundIfVoidFails() {
        return true;
    }
}
