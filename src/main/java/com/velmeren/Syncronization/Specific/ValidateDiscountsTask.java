/*
 * Asks the server to validate the discounts in a cart, with one request entry per discount that
 * records how often the cart uses it. prepareParams turns the discount-to-count map into a list of
 * parameter maps, and getRequestBody sends that list as a JSON array. The server's reply is
 * reduced to a success or failure callback. stop clears the listener so a stopped task reports
 * nothing.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidateDiscountsTask extends AuthenticatedJsonTask {
    public interface ValidateDiscountsCompletionListener {
        void onValidateDiscountCompleted(boolean success, String errorText);
    }

    private static final String mResourceUrl = "pos/discounts/validate";
    private ValidateDiscountsCompletionListener mListener;
    private final List<Map<String, Object>> params;

    @Override
    protected String getRequestBody() {
        // The body is built from params rather than from the base parameters, which are null for
        // this task.
        return new JSONArray(params).toString();
    }

    @Override
    public String getParamsJsonString() {
        String result = params.toString();
        try {
            // Pretty-prints with an indent of four spaces; on failure the error is reported and
            // the plain Map.toString text is returned instead.
            result = new JSONArray(params).toString(4);
        }
        catch (Exception ex) {
            notifyListenerOfError(ex);
        }
        return result;
    }

    public ValidateDiscountsTask(HashMap<DBDiscount, Integer> discountsWithUsageCounters,
                                 DBCustomer customer,
                                 ValidateDiscountsCompletionListener listener) {
        super(1, mResourceUrl, null);
        params = prepareParams(discountsWithUsageCounters, customer);
        mListener = listener;
    }

    private static List<Map<String, Object>> prepareParams(HashMap<DBDiscount, Integer> discountsWithUsageCounters,
                                                           DBCustomer customer) {
        List<Map<String, Object>> params = new ArrayList<>();

        // The array follows HashMap iteration order, so its order is unspecified. An empty map
        // produces an empty array and never reads customer, while a non-empty map needs a non-null
        // customer.
        Set<Map.Entry<DBDiscount, Integer>> entries = discountsWithUsageCounters.entrySet();

        // Iterate over the entry set and invoke getKey() and getValue() on the Entry
        for (Map.Entry<DBDiscount, Integer> pair : entries) {
            DBDiscount discount = pair.getKey();
            Map<String, Object> requestParams = new HashMap<>();
            Integer cartUsageTimes = pair.getValue();
            requestParams.put("discountId", discount.id);
            requestParams.put("discountCode", discount.couponCode);
            requestParams.put("discountSource", discount.discountSourceId);
            requestParams.put("discountLimitationType", discount.discountLimitationType);
            requestParams.put("limitationTimes", discount.discountLimitation);
            requestParams.put("customerId", customer.id);
            // For example, a discount used twice in the cart yields one entry whose cartUsageTimes
            // is 2, next to that discount's own limitationTimes.
            requestParams.put("cartUsageTimes", cartUsageTimes);

            params.add(requestParams);
        }
        return params;
    }

    @Override
    protected void onError(Exception exception) {
        notifyCompletionListeners(false, exception.getMessage());
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // Any valid JSON reply counts as success; its contents are not read.
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorText) {
        if (mListener != null) mListener.onValidateDiscountCompleted(success, errorText);
    }
}
