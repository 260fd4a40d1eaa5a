/*
 * Pays part of an order with Synergy rewards, found by an account number typed on the numpad.
 * Typed input is reduced to digits in setCardNumber, which also picks phone or card mode by length
 * and redraws the field. checkBalance must succeed for the current number before processBonuses,
 * because validateRequest compares the number against the one recorded in goToReadyToPayState. A
 * successful process response becomes a DBPayment that carries the transaction data, and
 * onResponseReceived is a hook for subclasses. When the order already holds a rewards number, the
 * view opens with it filled in and may begin processing without user action.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SynergyPaymentFragment extends CustomerBonusesPaymentFragment {
    /**
     * Kind of account number shown in the code field. Each constant pairs a title string resource
     * with the name of the icon drawn in the field.
     */
    private enum AccountNumberType {
        Card(R.string.synergy_number_type_card, "ic_credit_card"),
        Phone(R.string.synergy_number_type_phone, "ic_phone_android");

        private int mTitleResId;
        private String mIconName;

        AccountNumberType(int titleResId, String iconName) {
            this.mTitleResId = titleResId;
            this.mIconName = iconName;
        }

        public String getIconName() {
            return mIconName;
        }

        public String getTitle() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    /**
     * Sets the length boundary between the two kinds: up to 10 digits is a phone number, more is a
     * card number. It is also the minimum length validate accepts.
     */
    public static final int MAX_PHONE_DIGITS = 10;

    // value of this field changes when user modifies card number input field
    private String mCardNumber;
    // value of this field is set when user checks balance for the mCardNumber
    private String mCheckedCardNumber;
    private AccountNumberType mAccountNumberType = AccountNumberType.Phone;
    /**
     * Lets callers turn off the automatic processing started from onViewCreated. It is true by
     * default.
     */
    private boolean mShouldBeginProcessingAutomatically = true;

    private AccountNumberType getAccountNumberType() {
        return mAccountNumberType;
    }

    private void setAccountNumberType(AccountNumberType accountNumberType) {
        this.mAccountNumberType = accountNumberType;
    }

    private String getCheckedCardNumber() {
        return mCheckedCardNumber;
    }

    private void setCheckedCardNumber(String cardNumber) {
        this.mCheckedCardNumber = cardNumber;
    }

    private boolean shouldBeginProcessingAutomatically() {
        return mShouldBeginProcessingAutomatically;
    }

    public void setShouldBeginProcessingAutomatically(boolean shouldBeginProcessingAutomatically) {
        this.mShouldBeginProcessingAutomatically = shouldBeginProcessingAutomatically;
    }

    /**
     * Formatting follows the same length rule as setCardNumber. For example, 16 digits go through
     * formatCardNumber and 10 or fewer through formatPhoneNumber, while an empty number gives an
     * empty string.
     */
    private String getFormattedCardNumber() {
        if (TextUtils.isEmpty(mCardNumber)) {
            return "";
        }

        return (mCardNumber.length() > MAX_PHONE_DIGITS)
                ? LocalizationManager.formatCardNumber(mCardNumber)
                : LocalizationManager.formatPhoneNumber(mCardNumber);
    }

    protected String getCardNumber() {
        return mCardNumber;
    }

    // numbers of up to MAX_PHONE_DIGITS digits are treated as phone numbers, longer ones as card numbers
    private void setCardNumber(String numberStr) {
        // Skips the work only when the input already equals the stored digits-only value.
        if (mCardNumber != null && mCardNumber.equals(numberStr)) {
            return;
        }

        mCardNumber = LocalizationManager.getNumericString(numberStr);

        // An empty number counts as a phone number, so a blank field shows the phone icon.
        boolean numberIsPhone = TextUtils.isEmpty(mCardNumber)
                || mCardNumber.length() <= MAX_PHONE_DIGITS;
        setAccountNumberType(numberIsPhone ? AccountNumberType.Phone : AccountNumberType.Card);

        invalidateView();
    }

    @Override
    public double getRequestedPaymentAmount() {
        // Caps the amount at what the order allows to be paid by loyalty. For example, 30.00
        // requested with 18.50 payable by loyalty gives 18.50.
        double payableWithBonuses = getOrder().getAmountPayableByLoyalty();
        return Math.min(super.getRequestedPaymentAmount(), payableWithBonuses);
    }

    @Override
    public boolean validate() {
        if (TextUtils.isEmpty(getCardNumber())) {
            // the card number can't be empty
            return false;
        }

        // the card number must be at least 10 digits long
        return LocalizationManager.getNumericString(getCardNumber()).length() >= MAX_PHONE_DIGITS;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the phone icon before the first redraw, matching the default account type.
        mCodeEditText.setIconString(AccountNumberType.Phone.getIconName());

        invalidateView();

        Double rewardAmount = null;
        String rewardsNumber = "";

        DBOrder order = getOrder();
        // The prefill comes from the order: its rewards number, plus a reward amount only when the
        // customer info reports a valid reward.
        if (order != null) {
            rewardsNumber = order.getCustomerRewardsNumber();

            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && customerInfo.hasValidReward()) {
                rewardAmount = customerInfo.rewardAmount;
            }
        }

        if (!TextUtils.isEmpty(rewardsNumber)) {
            setCardNumber(rewardsNumber);

            // Without a known reward amount only the number is filled in, and automatic processing
            // then runs only if the state is already ReadyToPay.
            if (rewardAmount != null) {
                goToReadyToPayState(rewardsNumber, rewardAmount);
            }

            beginProcessingIfNeeded();
        }
    }

    protected void beginProcessingIfNeeded() {
        // Runs only in ReadyToPay with the flag set. Errors are logged with the concrete class
        // name, so failures in subclasses can be told apart in the log.
        if (getState() != State.ReadyToPay || !shouldBeginProcessingAutomatically()) {
            return;
        }

        try {
            processBonuses();
        } catch (Exception e) {
            LogManager.log("%s failed to initiate processing automatically: %s",
                    this.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    protected void onCodeValueChanged(String numberStr) {
        // Input is ignored while the inherited screen disallows it. Clearing the field also
        // removes the loyalty info from the order.
        if (!isInputAllowed()) {
            return;
        }

        super.onCodeValueChanged(numberStr);
        setCardNumber(numberStr);

        if (TextUtils.isEmpty(numberStr)) {
            updateCustomerInfo(null);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (getView() == null) {
            return;
        }

        State state = getState();
        State waitState = State.Wait;

        // The numpad is disabled and dimmed to 40% opacity while the state is Wait.
        mNumpadContainer.setEnabled(state != waitState);
        mNumpadContainer.setAlpha((state == waitState) ? 0.4f : 1.0f);
        if (mNumpadFragment != null) {
            mNumpadFragment.setEnabled(state != waitState);
        }

        // The field is rewritten from the stored digits on every redraw. It therefore shows the
        // formatted number and the icon for the current account type.
        mCodeEditText.setText(getFormattedCardNumber());
        mCodeEditText.setIconString(getAccountNumberType().getIconName());
    }

    protected DBOrder.OrderCustomerInfo getCustomerInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        // Returns null for missing loyalty info or an empty account number, and updateCustomerInfo
        // stores that null to clear the order's customer info.
        if (loyaltyInfo == null || TextUtils.isEmpty(loyaltyInfo.accountNumber)) {
            return null;
        }

        DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
        customerInfo.setLoyaltyInfo(loyaltyInfo);

        return customerInfo;
    }

    protected void updateCustomerInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        DBOrder order = getOrder();
        if (order != null) {
            // Each change is pushed to customer display clients right after it is stored on the
            // order.
            order.setCustomerInfo(getCustomerInfo(loyaltyInfo));
            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
        }
    }

    @Override
    public void checkBalance() throws Exception {
        // Held as final so the callback records the number the balance was fetched for, even if
        // the field changes before the response arrives.
        final String cardNumber = getCardNumber();
        if (TextUtils.isEmpty(cardNumber)) {
            throw new Exception(LocalizationManager.getString(R.string.no_card_number_specified));
        }

        // Wait disables the numpad. The success path leaves it through the ready state, and the
        // error path through reportError.
        setState(State.Wait);
        SynergyOperationTask.createAmountRequest(cardNumber, new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                updateCustomerInfo(loyaltyInfo);
                goToReadyToPayState(cardNumber, loyaltyInfo.availableAmount);
            }

            @Override
            public void onError(Exception e) {
                reportError(e.getMessage());
            }
        }).execute();
    }

    /**
     * Recording the checked number here is what lets validateRequest accept a later processBonuses
     * for the same number.
     */
    private void goToReadyToPayState(String cardNumber, double availableAmount) {
        setCheckedCardNumber(cardNumber);
        super.goToReadyToPayState(availableAmount);
    }

    /**
     * Builds the process request. The top level holds the type, refund flag, loyalty-eligible
     * total and amount to redeem, and a nested map holds the account number, a code type of 0 and
     * the order's mobile id.
     */
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<>();
        DBOrder order = getOrder();
        String cardNumber = getCardNumber();

        params.put(SynergyOperationTask.PARAM_TYPE, WebPaymentTask.WebPaymentType.SynergyRewardPoints.getValue());
        params.put(SynergyOperationTask.PARAM_REFUND, isRefund());
        params.put(SynergyOperationTask.PARAM_ORDER_TOTAL, order.getLoyaltyEligibleTotal());
        params.put(SynergyOperationTask.PARAM_AMOUNT, getAmountToRedeem());

        Map<String, Object> internalParams = new HashMap<>();
        params.put(SynergyOperationTask.PARAM_PARAMS, internalParams);

        internalParams.put(SynergyOperationTask.PARAM_CODE, cardNumber);
        internalParams.put(SynergyOperationTask.PARAM_CODE_TYPE, 0);
        internalParams.put(SynergyOperationTask.PARAM_ORDER_MOBILE_ID, order.mobileId);

        return params;
    }

    /**
     * Each failed check throws with a localized message rather than returning false. For example,
     * editing the number after a balance check gives the must-check-balance message.
     */
    protected boolean validateRequest() throws Exception {
        DBOrder order = getOrder();
        if (order == null) {
            throw new Exception(LocalizationManager.getString(R.string.no_order_attached));
        }

        String cardNumber = getCardNumber();
        double amount = getAmountToRedeem();

        if (TextUtils.isEmpty(cardNumber)) {
            throw new Exception(LocalizationManager.getString(R.string.no_card_number_specified));
        }

        if (!cardNumber.equals(getCheckedCardNumber())) {
            throw new Exception(LocalizationManager.getString(R.string.must_check_balance_first));
        }

        if (amount <= 0) {
            throw new Exception(LocalizationManager.getString(R.string.zero_payments_are_not_allowed));
        }

        return true;
    }

    @Override
    public void processBonuses() throws Exception {
        if (!validateRequest()) {
            return;
        }

        setState(State.Wait);

        // The success handler expects a JSONObject whose data node holds the amount and the
        // transaction data as a JSON string. Any failure while building the payment is sent to
        // onError, wrapped as ICException if needed.
        Callback callback = new Callback<Object>() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject responseData = ((JSONObject) response).optJSONObject(WebPaymentTask.NODE_DATA);

                    if (responseData == null) {
                        onError(new Exception("No data node in response"));
                        return;
                    }

                    double amount = responseData.optDouble(WebPaymentTask.NODE_AMOUNT, 0);
                    // Transaction data arrives as a string and is parsed, then tagged with the
                    // payment type and the amount the response reports before it is stored on the
                    // payment.
                    JSONObject transactionData = new JSONObject(responseData.optString(WebPaymentTask.NODE_TRANSACTION_DATA));
                    transactionData.put(DBPayment.EX_DATA_KEY_WEB_PAYMENT_TYPE, WebPaymentTask.WebPaymentType.SynergyRewardPoints.getValue());
                    transactionData.put(DBPayment.SALE_AMOUNT, amount);

                    // Called before the payment is built, so a subclass can reject the response by
                    // throwing or can edit the transaction data before it is serialized.
                    onResponseReceived(transactionData);

                    DBPayment payment = preparePayment(amount);
                    // Stored as JSON text indented by 4 spaces.
                    payment.externalTransactionData = transactionData.toString(4);
                    payment.getCustomAttributes().webPaymentTypeId = WebPaymentTask.WebPaymentType.SynergyRewardPoints.getValue();

                    onPaymentPrepared(payment);
                } catch (Exception e) {
                    onError((e instanceof ICException) ? e : new ICException(e));
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.log(e, "Synergy reward payment error:");
                reportError(e.getMessage());
            }
        };

        SynergyOperationTask task = new SynergyOperationTask(
                Request.Method.POST,
                SynergyOperationTask.PROCESS_RESOURCE_URL,
                getRequestParams(),
                callback);
        task.execute();
    }

    /**
     * Empty hook. Throwing from an override sends the response to the error path.
     */
    protected void onResponseReceived(JSONObject transactionData) throws Exception {
        // to be implemented in a subclass if needed
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.enter_rewards_account_number;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_phone_android";
    }
}
