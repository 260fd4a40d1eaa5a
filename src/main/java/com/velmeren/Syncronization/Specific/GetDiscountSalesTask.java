/*
 * Requests the discount sales totals for one customer and delivers them to an optional listener as
 * nested maps keyed by rule id and element id. The customer id goes both into the request
 * parameters and into a field exposed through ICustomerWebTask. Stopping the task clears the
 * listener first, so a stopped task reports nothing.
 */
package com.velmeren.Syncronization.Specific;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDiscountSalesTask extends AuthenticatedJsonTask implements ICustomerWebTask {
    private static final String mResourceUrl = "v2/pos/discount/sales";

    public interface GetDiscountSalesCompletionListener {
        void onGetDiscountSalesCompleted(GetDiscountSalesTask task, boolean success, String errorMessage, Map<String, Map<String, Double>> result);
    }

    private final Integer mCustomerId;
    private GetDiscountSalesCompletionListener mListener;

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    /**
     * customer must not be null; its id is read twice, once for the parameters and once for
     * getCustomerId.
     */
    public GetDiscountSalesTask(DBCustomer customer, GetDiscountSalesCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(customer));
        mListener = listener;
        mCustomerId = customer.id;
    }

    private static Map<String, Object> prepareParams(DBCustomer customer) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer.id);
        return params;
    }

    /**
     * Unlike the other tasks here, the base onError is not called. Only the listener is told, with
     * false and the exception message.
     */
    @Override
    protected void onError(Exception e) {
        notifyCompletionListeners(this, false, e.getMessage(), null);
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListeners(this, true, null, parseResponse(json));
    }

    /**
     * Reads "data" as an object of rule ids, each holding an object that maps element ids to
     * numbers. Example: {"data":{"7":{"3":12.5,"4":2}}} gives {"7":{"3":12.5,"4":2.0}}. Missing
     * data yields an empty map. Empty keys and non-object rules are skipped, and a rule gets an
     * entry only once it has a non-empty element key.
     */
    private Map<String,Map<String,Double>> parseResponse(JSONObject response) {
        Map<String,Map<String,Double>> discountSales = new HashMap<>();
        JSONObject discountSalesResponse = response.optJSONObject("data");
        if(discountSalesResponse == null) return discountSales;
        JSONArray discountSessionRuleIds = discountSalesResponse.names();
        if(discountSessionRuleIds == null) return discountSales;
        for(int i = 0; i < discountSessionRuleIds.length(); i++) {
            String discountSessionRuleId = discountSessionRuleIds.optString(i);
            if(TextUtils.isEmpty(discountSessionRuleId)) continue;
            JSONObject discountSessionRule = discountSalesResponse.optJSONObject(discountSessionRuleId);
            if(discountSessionRule == null) continue;
            JSONArray discountElementIds = discountSessionRule.names();
            if(discountElementIds == null) continue;
            for(int j = 0; j < discountElementIds.length(); j++) {
                String discountElementId = discountElementIds.optString(j);
                if(TextUtils.isEmpty(discountElementId)) continue;
                if(!discountSales.containsKey(discountSessionRuleId))  {
                    discountSales.put(discountSessionRuleId, new HashMap<String, Double>());
                }
                // optDouble returns NaN when the value is not a number, so such elements are
                // stored as NaN rather than skipped.
                double discountTotal = discountSessionRule.optDouble(discountElementId);
                discountSales.get(discountSessionRuleId).put(discountElementId, discountTotal);
            }
        }
        return discountSales;
    }

    private void notifyCompletionListeners(GetDiscountSalesTask completedTask, boolean success, String errorMessage, Map<String, Map<String, Double>> result) {
        if(mListener != null) {
            mListener.onGetDiscountSalesCompleted(completedTask, success, errorMessage, result);
        }
    }
}
