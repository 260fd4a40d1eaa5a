/*
 * Voids the web payments of the order being returned, and then any order-level loyalty reward, as
 * one post-payment step. execute collects the returned order's payments, resets them to paid and
 * cancels them one at a time, and each success marks a payment refunded so the next lookup moves
 * on. When none remain, a reward recorded on the returned order is cancelled through a zero-amount
 * reward-points payment, and its description is appended to the current order's notes. The step
 * reports success when there is nothing to do and after the reward, even when cancelling the
 * reward fails; a failed payment void instead shows an error and goes back.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CancelWebPaymentTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

public class SynergyVoidProcessing extends PostPaymentsProcessing {

    private List<DBPayment> mPaymentsToVoidOnRefund;

    private List<DBPayment> getPaymentsToVoidOnRefund() {
        return mPaymentsToVoidOnRefund;
    }

    /**
     * Every payment is reset to PAID before the list is stored, so findNextPaymentToVoid treats
     * the whole list as pending, including payments marked refunded earlier.
     */
    private void setPaymentsToVoidOnRefund(List<DBPayment> paymentsToVoidOnRefund) {
        for (DBPayment payment : paymentsToVoidOnRefund) {
            payment.paymentStatusId = DBPayment.PaymentStatus.PAID.id;
        }

        this.mPaymentsToVoidOnRefund = paymentsToVoidOnRefund;
    }

    public SynergyVoidProcessing(DBOrder order) {
        super();

        // Filled from the given order here, but execute replaces it with the returned order's
        // payments before use.
        mPaymentsToVoidOnRefund = order.getWebPaymentsToVoidOnRefund();

        String title = LocalizationManager.getString(R.string.voiding_loyalty_points);
        setTitle(title);

        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(title);
        setFragment(fragment);
    }

    @Override
    public void onInit() {
        // Runs as soon as the step initialises.
        execute();
    }

    @Override
    public void execute() {
        DBOrder order = getOrder();
        // No order, or an order without a returned order, ends the step successfully without
        // voiding anything.
        if (order == null) {
            LogManager.log("No order, skipping");
            notifyCallbackWithSuccess();
            return;
        }

        final DBOrder returnedOrder = order.getReturnedOrder();
        if (returnedOrder == null) {
            LogManager.log("No returned order, skipping");
            notifyCallbackWithSuccess();
            return;
        }

        setPaymentsToVoidOnRefund(returnedOrder.getWebPaymentsToVoidOnRefund());

        voidNextPaymentForOrder(returnedOrder);
    }

    /**
     * Recursive through the cancel callback: each successful cancel marks the payment REFUNDED and
     * calls this again, so the list is walked in order until findNextPaymentToVoid returns null.
     */
    private void voidNextPaymentForOrder(final DBOrder order) {
        final DBPayment payment = findNextPaymentToVoid();

        if (payment == null) {
            LogManager.log("No more payments to void, trying to void order-level reward...");
            voidOrderLevelRewardIfNeeded(order);
            return;
        }

        payment.setOrder(order);

        payment.cancel(new Callback() {
            @Override
            public void onSuccess(Object data) {
                payment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
                payment.paymentDescription = String.format("%s %s", payment.getMethodName(), LocalizationManager.getString(R.string.voided_suffix));

                // The discount tied to the voided payment is removed from the returned order
                // inside forceOrderChanges.
                order.forceOrderChanges(new Runnable() {
                    @Override
                    public void run() {
                        order.removePaymentDiscount(payment);
                    }
                });

                voidNextPaymentForOrder(order);
            }

            @Override
            public void onError(Exception e) {
                // A failed void stops the chain without calling onSuccess, shows the error and
                // tries to go back; a failure of goBack is only logged.
                ICAlertDialog.error(e.getMessage());

                try {
                    goBack();
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }
        });
    }

    private void voidOrderLevelRewardIfNeeded(DBOrder order) {
        final String synergyInfo = order.getCustomAttributes().synergyInfo;

        if (!TextUtils.isEmpty(synergyInfo)) {
            // A new zero-amount reward-points payment, typed as a Synergy reward web payment,
            // carries the order's reward info as its transaction data for the cancel request.
            final DBPayment payment = new DBPayment();
            payment.paymentAmount = 0.0;
            payment.paymentMethodId = PaymentMethod.Type.RewardPoints.getId();

            payment.getCustomAttributes().webPaymentTypeId = WebPaymentTask.WebPaymentType.SynergyRewardPoints.getValue();

            payment.externalTransactionData = synergyInfo;

            payment.paymentDescription = String.format("%s %s", LocalizationManager.getString(R.string.loyalty_points_for_purchase), LocalizationManager.getString(R.string.will_be_voided_suffix));

            LogManager.log("Voiding order-level reward...");
            payment.setOrder(order);
            payment.cancel(new Callback() {
                @Override
                public void onSuccess(Object data) {
                    // A cancel response clears the parsed transaction map and replaces the
                    // transaction data with the data the response returns.
                    if (data instanceof CancelWebPaymentTask.CancelWebPaymentResponse) {
                        CancelWebPaymentTask.CancelWebPaymentResponse response = (CancelWebPaymentTask.CancelWebPaymentResponse) data;
                        payment.setExternalTransactionDataMap(null);
                        payment.externalTransactionData = response.transactionData;
                    }

                    payment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
                    payment.paymentDescription = String.format("%s %s", payment.getMethodName(), LocalizationManager.getString(R.string.voided_suffix));

                    // Notes go on the current (refund) order, after any notes it has on a new
                    // line, while the cancelled payment is attached to the returned order passed in.
                    String currentNoteText = getOrder().getOrderNotes();
                    getOrder().setOrderNotes(TextUtils.isEmpty(currentNoteText) ? payment.getDetailedDescription() : currentNoteText + "\n" + payment.getDetailedDescription());
                    notifyCallbackWithSuccess();
                }

                @Override
                public void onError(Exception e) {
                    // A failed reward void still completes the step successfully.
                    notifyCallbackWithSuccess();
                }
            });
        } else {
            LogManager.log("No order-level reward to void");
            notifyCallbackWithSuccess();
        }
    }

    /**
     * Returns the first payment in list order that is not yet REFUNDED; null when all of them are,
     * or when the list is empty.
     */
    private DBPayment findNextPaymentToVoid() {
        List<DBPayment> payments = getPaymentsToVoidOnRefund();

        for (DBPayment payment : payments) {
            if (payment.paymentStatusId != DBPayment.PaymentStatus.REFUNDED.id) {
                return payment;
            }
        }

        return null;
    }

    private void notifyCallbackWithSuccess() {
        onSuccess();
    }
}
