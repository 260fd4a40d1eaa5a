/*
 * Sends a customer ID, bonus type ID and amount to the bonus balance resource and reports the
 * result to one optional Callback. The constructor builds the parameter map, and the base task's
 * onError or onReceivedValidJson then route through notifyCompletionListeners.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddBonusAmountTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/bonus/balance";

    public static final String PARAM_CUSTOMER_ID = "customerId";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_AMOUNT = "amount";

    private Callback mCallback;

    public AddBonusAmountTask(Integer customerId, DBCustomer.BonusType type, Double amount, Callback onCompleted) {
        super(1, mResourceUrl, prepareParams(customerId, type, amount));
        mCallback = onCompleted;
    }

    /**
     * This is static because it runs inside the super(...) argument list, before any instance
     * field exists. A null type throws NullPointerException here, during construction.
     */
    private static Map<String, Object> prepareParams(Integer customerId, DBCustomer.BonusType type, Double amount) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_CUSTOMER_ID, customerId);
        params.put(PARAM_TYPE, type.getId());
        params.put(PARAM_AMOUNT, amount);
        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error, null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        // optDouble yields NaN, not null, when "data" is missing or not numeric, so onSuccess
        // still receives a value in that case.
        Double newAmount = response.optDouble("data");
        notifyCompletionListeners(true, null, newAmount);
    }

    private void notifyCompletionListeners(boolean success, Exception error, Double newAmount) {
        // The field is read into a local so the null check and the call use the same reference.
        Callback callback = mCallback;
        if (callback != null) {
            if (success) {
                callback.onSuccess(newAmount);
            } else {
                callback.onError(error);
            }
        }
    }
}
