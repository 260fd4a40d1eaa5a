/*
 * Lets a customer pay with store credit, using the customer-bonus payment flow it inherits. When
 * the view is created, a refund goes straight to the ready state for the requested amount and
 * tries to process at once. A sale first asks for a tip. After that it uses the order's available
 * store credit if it is positive, or otherwise checks the balance. The balance check fetches the
 * customer's store-credit bonus amount from the server and passes it back through a callback. The
 * remaining overrides supply the web payment type and the text resources that the inherited screen
 * shows.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

public class StoreCreditPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refunds skip the tip prompt. If the automatic start fails, the error is only logged and
        // the page stays in the ready state set just before.
        if (isRefund()) {
            goToReadyToPayState(getRequestedPaymentAmount());
            try {
                processBonuses();
            } catch (Exception e) {
                LogManager.log("Failed to initiate payment automatically: %s", e.getMessage());
            }
        } else {
            // promptForTips returns false when no tip prompt will be shown. In that case the flow
            // continues at once instead of waiting for onTipsReceived.
            boolean tipsWillBePrompted = promptForTips();
            if (!tipsWillBePrompted) {
                onTipsSelected();
            }
        }
    }

    private void onTipsSelected() {
        DBOrder order = getOrder();
        Double storeCredit = order.getAvailableStoreCreditAmount();
        // A null or zero credit amount leads to a balance query instead. For example, a credit of
        // 12.5 goes straight to ready-to-pay with 12.5.
        if (storeCredit != null && storeCredit > 0) {
            goToReadyToPayState(storeCredit);
            try {
                processBonuses();
            } catch (Exception e) {
                LogManager.log("Failed to initiate payment automatically: %s", e.getMessage());
            }
        } else {
            checkBalance();
        }
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        onTipsSelected();
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(final DBCustomer customer, final Callback<Double> callback) {
        // On success the response's storeCredit value goes to the callback. On failure the task's
        // error message is wrapped in an Exception.
        return new GetBonusAmountTask(customer.id, DBCustomer.BonusType.StoreCredit, new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, GetBonusAmountTask.Response result) {
                if (success) {
                    callback.onSuccess(result.storeCredit);
                } else {
                    callback.onError(new Exception(errorMessage));
                }
            }
        });
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.StoreCredit;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_store_credit;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.store_credit_not_enough_credits;
    }
}
