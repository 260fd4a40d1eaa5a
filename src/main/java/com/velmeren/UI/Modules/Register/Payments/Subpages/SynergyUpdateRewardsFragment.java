/*
 * Reuses the Synergy payment flow to send an order to a rewards account without redeeming
 * anything. It fixes the payment method to Synergy reward points, keeps the page ready except
 * while waiting, and hides the balance, totals and cancel controls. Requests leave out the amount
 * and need only an order and a number. A response with zero total and zero earned points is
 * rejected. Processing starts on open only when the order has a rewards number and the auto-update
 * setting is on.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Map;

import org.json.JSONObject;

public class SynergyUpdateRewardsFragment extends SynergyPaymentFragment {
    public SynergyUpdateRewardsFragment() {
        super();
        this.setPaymentMethod(PaymentMethod.getPaymentMethodWithId(PaymentMethod.REWARDPOINTS_SYNERGY_ID));
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        boolean shouldBeginProcessingAutomatically = order != null
                && !TextUtils.isEmpty(order.getCustomerRewardsNumber())
                && Settings.getBool(Settings.AUTO_UPDATE_REWARDS);
        setShouldBeginProcessingAutomatically(shouldBeginProcessingAutomatically);

        // Forcing ReadyToPay here lets beginProcessingIfNeeded start on view creation without a
        // balance check.
        setState(State.ReadyToPay);
    }

    @Override
    protected String getActionButtonTitle() {
        return LocalizationManager.getString(R.string.update_rewards);
    }

    @Override
    protected void updateControlsVisibility() {
        if (mPaymentTitleTextView != null) {
            mPaymentTitleTextView.setVisibility(View.GONE);
        }

        if (mPaymentTotalTextView != null) {
            mPaymentTotalTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setState(State state) {
        // Default and Error both become ReadyToPay, so a failed update leaves the action usable
        // for another try. The right navigation button is disabled only during Wait.
        if (state == State.Default || state == State.Error) {
            state = State.ReadyToPay;
        }

        Button rightButton = getNavigationItem().getRightButton();
        if (rightButton != null) {
            rightButton.setEnabled(state != State.Wait);
        }

        super.setState(state);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (getView() == null) {
            return;
        }

        mAvailableBalanceTitle.setVisibility(View.INVISIBLE);
        mAvailableBalanceValue.setVisibility(View.INVISIBLE);

        if (mCancelButton != null) {
            mCancelButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = super.getRequestParams();
        // No amount is sent. The request carries only the type, refund flag, total and the nested
        // account parameters.
        params.remove(SynergyOperationTask.PARAM_AMOUNT);

        return params;
    }

    @Override
    protected boolean validateRequest() throws Exception {
        DBOrder order = getOrder();
        if (order == null) {
            throw new Exception(LocalizationManager.getString(R.string.no_order_attached));
        }

        String cardNumber = getCardNumber();
        if (TextUtils.isEmpty(cardNumber)) {
            throw new Exception(LocalizationManager.getString(R.string.no_card_number_specified));
        }

        return true;
    }

    @Override
    protected void onResponseReceived(JSONObject transactionData) throws Exception {
        double pointsTotal = transactionData.optDouble(DBPayment.REWARD_TOTAL_POINTS, 0);
        double pointsEarned = transactionData.optDouble(DBPayment.REWARD_POINTS_EARNED, 0);

        // Zero total and zero earned points count as the wrong account type. Otherwise the sale
        // amount key is removed, so the stored transaction data keeps the reward figures.
        if (pointsEarned + pointsTotal == 0) {
            throw new ICException(R.string.wrong_account_type_loyalty);
        }

        transactionData.remove(DBPayment.SALE_AMOUNT);
    }

    @Override
    public double getAmountToRedeem() {
        // Always 0. The overrides of validateRequest and getRequestParams leave it out of checks
        // and requests.
        return 0;
    }
}
