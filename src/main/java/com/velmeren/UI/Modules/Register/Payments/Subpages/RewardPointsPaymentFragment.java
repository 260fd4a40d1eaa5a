/*
 * Takes payment from a customer's loyalty reward points. When the view is created, the amount
 * comes from the order's customer reward, or from the requested amount for a refund. If an amount
 * is known and passes the ready-to-pay checks, payment starts without user action; otherwise the
 * balance is fetched. The ready-to-pay checks add the current loyalty program's redeemable and
 * maximum limits on top of the parent's checks, and refunds skip them. The balance comes from a
 * loyalty-type bonus task, payments are sent as the RewardPoints web type, and the saved payment
 * keeps the response's transaction data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

public class RewardPointsPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DBOrder order = getOrder();
        // Null means no amount is known, which sends control to the balance check instead of
        // automatic payment.
        Double expectedReward = null;
        if (order != null) {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && customerInfo.hasValidReward()) {
                expectedReward = customerInfo.rewardAmount;
            }
            // When refunding, the requested amount is paid back instead of the reward
            if (isRefund()) {
                // For refunds this replaces any valid reward amount found above.
                expectedReward = getRequestedPaymentAmount();
            }
        }

        if (expectedReward != null) {
            // Exceptions from processBonuses are logged and swallowed, so a failed automatic start
            // does not break view creation.
            if (goToReadyToPayState(expectedReward)) {
                try {
                    processBonuses();
                } catch (Exception ex) {
                    LogManager.log("Failed to initiate payment automatically: %s", ex.getMessage());
                }
            }
        } else {
            // check balance to be able to show "Minimum loyalty point payment is..." messages
            checkBalance();
        }
    }

    @Override
    protected boolean goToReadyToPayState(double expectedReward) {
        boolean enoughBonuses = super.goToReadyToPayState(expectedReward);

        // Refunds rely only on the parent's result and skip the loyalty program limits.
        if (isRefund()) {
            return enoughBonuses;
        }

        // make own checks whether minimum loyalty point payment requirements are met
        String errorMessage;

        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        // With no current program the reward counts as not redeemable and goes to the failure
        // branch.
        boolean isRedeemableReward = currentProgram != null && currentProgram.isRewardRedeemable(expectedReward);

        if (isRedeemableReward) {
            // Example: maximum 20, expected 35, so 20 is redeemed, the message shows 20 in the
            // code field, and 15 stays on the balance; the parent's result is still returned.
            if (currentProgram.maxRedeemableAmount != null && currentProgram.maxRedeemableAmount < expectedReward) {
                // adjust maximum payment
                // apply maximum available reward amount instead of currently entered amount if is less than (which means some bonus amount will be left after payment transaction will be finished)
                final double adjustedRewardAmountToPay = currentProgram.maxRedeemableAmount;
                setAmountToRedeem(adjustedRewardAmountToPay);
                errorMessage = LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, Money.formatCurrency(adjustedRewardAmountToPay));

                mCodeEditText.setText(errorMessage);
            }
            return enoughBonuses;
        } else {
            // A positive amount with a program means the program did not accept it as redeemable,
            // so the message states the program's minimal redeemable amount; a zero or negative
            // amount, or no program, gets the generic nothing-to-redeem message.
            if (expectedReward > 0 && currentProgram != null) {
                errorMessage = LocalizationManager.getString(R.string.reward_points_min_to_redeem_format, Money.formatCurrency(currentProgram.minimalRedeemableAmount));
            } else {
                errorMessage = LocalizationManager.getString(getNotEnoughBonusesErrorMessage());
            }

            mCodeEditText.setText(errorMessage);
            showFailedValidationState();
            // Disabling the action button stops the user from paying with an amount that failed
            // validation.
            mActionButton.setEnabled(false);

            return false;
        }
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, final Callback<Double> callback) {
        // Turns the task's completion into the callback: on success the response's rewards go to
        // onSuccess, and on failure the error message is wrapped in an Exception.
        return new GetBonusAmountTask(customer.id, DBCustomer.BonusType.Loyalty, new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, GetBonusAmountTask.Response response) {
                if (success) {
                    callback.onSuccess(response.rewards);
                } else {
                    callback.onError(new Exception(errorMessage));
                }
            }
        });
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.RewardPoints;
    }

    @Override
    protected DBPayment preparePayment(WebPaymentTask.WebPaymentResponse response) {
        DBPayment payment = super.preparePayment(response);
        // The web response's transaction data is copied onto the payment that the parent prepared.
        payment.externalTransactionData = response.transactionData;
        return payment;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_rewards;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.reward_points_nothing_to_redeem;
    }
}
