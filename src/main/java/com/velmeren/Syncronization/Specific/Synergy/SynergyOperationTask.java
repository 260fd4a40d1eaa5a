/*
 * Wraps an authenticated JSON request to a Synergy loyalty endpoint and passes its outcome to one
 * Callback<Object>. The base task performs the HTTP call. The overrides here log the request and
 * the response, and replace a "USE GIFTCARD KEY" error with a localized wrong-account-type error
 * before passing it on. The static factory createAmountRequest builds a balance lookup whose inner
 * callback turns the raw JSON into a CustomerInfo.LoyaltyInfo for the caller. Calling stop clears
 * the stored callback, so any result that arrives afterward is dropped.
 */
package com.velmeren.Syncronization.Specific.Synergy;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SynergyOperationTask extends AuthenticatedJsonTask {
    /**
     * Resource paths handed to the base task as the action; the factory below uses only the
     * balance path.
     */
    public static final String BALANCE_RESOURCE_URL         = "pos/loyalty/synergy/balance";
    public static final String PROCESS_RESOURCE_URL         = "pos/payment/process";
    /**
     * Server error fragments in upper case; onError upper-cases the message before looking for
     * USE_GIFTCARD_ERROR, so "use giftcard key" matches as well.
     */
    public static final String INVALID_CARDHOLDER_ERROR     = "INVALID CARDHOLDER";
    public static final String USE_GIFTCARD_ERROR           = "USE GIFTCARD KEY";
    public static final String LOAD_NOT_ALLOWED_ERROR       = "LOAD NOT ALLOWED";

    public static final String PARAM_CARD_NUMBER  = "cardNumber";
    public static final String PARAM_CODE         = "code";
    public static final String PARAM_CODE_TYPE    = "codeType";

    public static final String PARAM_TYPE          = "Type";
    public static final String PARAM_PARAMS        = "Params";
    public static final String PARAM_AMOUNT        = "Amount";
    public static final String PARAM_ORDER_TOTAL   = "OrderTotal";
    public static final String PARAM_REFUND        = "isRefund";
    public static final String PARAM_ORDER_MOBILE_ID = "orderMobileId";

    /**
     * Keys read from the "data" object of a balance response; each is read with an opt* call, so a
     * missing key gives 0, false or an empty string instead of throwing.
     */
    private static final String RESPONSE_TOTAL_AVAIL        = "totalAvail";
    private static final String RESPONSE_POINTS_BALANCE     = "pointsBalance";
    private static final String RESPONSE_COUPON_NAME        = "couponName";
    private static final String RESPONSE_IS_REGISTERED_USER = "isRegistered";
    private static final String RESPONSE_FIRST_NAME         = "firstName";
    private static final String RESPONSE_LAST_NAME          = "lastName";
    private static final String RESPONSE_GIFT_CARD_BALANCE  = "giftCardBalance";

    /**
     * A registered account whose last name equals this value is treated as having no real name,
     * and both of its name fields are set to null.
     */
    private static final String RESPONSE_DEFAULT_LAST_NAME  = "Rewards";

    /**
     * Has source retention, so the compiler discards it and it puts no check on any value at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NumberType {}

    public static final int CARD_NUMBER     = 0;
    public static final int PHONE_NUMBER    = 1;
    public static final int REFERRAL_NUMBER = 2;
    public static final int EMAIL           = 3;

    /**
     * Receives results; it is set in the constructor and nulled by stop, so every use checks for
     * null first.
     */
    private Callback<Object> mCallback;

    public SynergyOperationTask(int method, String action, Map<String, Object> params, Callback<Object> callback) {
        super(method, action, params);
        mCallback = callback;
    }

    /**
     * Logs the request parameters only after super.performHttpRequest has returned.
     */
    @Override
    protected void performHttpRequest() {
        super.performHttpRequest();
        LogManager.log("Requesting Synergy reward API: %s", getParamsJsonString());
    }

    @Override
    public void stop() {
        super.stop();
        mCallback = null;
    }

    /**
     * Does not call the base onError. It logs the error, swaps in a localized ICException when the
     * message contains the gift-card marker, and forwards the error. A null message skips the
     * check, and the original error is forwarded unchanged.
     */
    @Override
    protected void onError(Exception error) {
        LogManager.log("Synergy reward API error: %s", error.getMessage());
        String message = error.getMessage();
        if (message != null && message.toUpperCase().contains(USE_GIFTCARD_ERROR)){
            error = new ICException(R.string.wrong_account_type_loyalty);
        }
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    /**
     * Runs the base handler before it logs the response string and passes the whole JSONObject on.
     */
    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        LogManager.log("Synergy reward API response: %s", getResponseJsonString());
        if (mCallback != null) {
            mCallback.onSuccess(json);
        }
    }

    /**
     * Builds and returns the task without running it, using method code 0 as given; the wrapper
     * callback maps the JSON to LoyaltyInfo and forwards progress and errors to the caller's
     * callback.
     */
    public static SynergyOperationTask createAmountRequest(String cardNumber, final Callback<CustomerInfo.LoyaltyInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_CARD_NUMBER, cardNumber);
        SynergyOperationTask task = new SynergyOperationTask(0, BALANCE_RESOURCE_URL, params, new Callback<Object>() {
            @Override
            public void onProgress(Object progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(Object result) {
                // getJSONObject throws when "data" is missing or is not an object; the catch below
                // turns that into an ICException.
                try {
                    JSONObject json = ((JSONObject)result).getJSONObject("data");

                    double totalAvail = json.optDouble(RESPONSE_TOTAL_AVAIL, 0);
                    double pointsBalance = json.optDouble(RESPONSE_POINTS_BALANCE, 0);
                    double giftCardBalance = json.optDouble(RESPONSE_GIFT_CARD_BALANCE, 0);
                    // An account with no loyalty value but a gift-card balance is rejected:
                    // totalAvail 0, pointsBalance 0 and giftCardBalance 25 give the
                    // wrong-account-type error, while all three at 0 still succeed with a
                    // zero-balance LoyaltyInfo.
                    if (totalAvail == 0 && pointsBalance == 0 && giftCardBalance > 0) {
                        onError(new ICException(R.string.wrong_account_type_loyalty));
                    } else {
                        String customerFirstName = json.optString(RESPONSE_FIRST_NAME);
                        String customerLastName = json.optString(RESPONSE_LAST_NAME);
                        boolean registered = json.optBoolean(RESPONSE_IS_REGISTERED_USER, false);

                        CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(cardNumber, totalAvail, pointsBalance);
                        loyaltyInfo.rewardDescription = json.optString(RESPONSE_COUPON_NAME);

                        // Unregistered accounts get CustomerInfo.UNREGISTERED for both names,
                        // whatever the response holds; registered accounts take the response
                        // names, which are empty strings when the keys are absent.
                        loyaltyInfo.customerFirstName = registered ? customerFirstName : CustomerInfo.UNREGISTERED;
                        loyaltyInfo.customerLastName = registered ? customerLastName : CustomerInfo.UNREGISTERED;
                        // A registered account named "Jane Rewards" ends with both names null, so
                        // the first name is dropped as well.
                        if (registered && RESPONSE_DEFAULT_LAST_NAME.equals(customerLastName)){
                            loyaltyInfo.customerFirstName = null;
                            loyaltyInfo.customerLastName = null;
                        }
                        callback.onSuccess(loyaltyInfo);
                    }
                } catch (JSONException ex) {
                    // Goes through this wrapper's onError, which forwards the error to the
                    // caller's callback.
                    onError(new ICException(ex));
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
        // 30 * 1000 = 30000 is passed to setTimeOut as it stands.
        task.setTimeOut(30 * 1000);
        return task;
    }
}
