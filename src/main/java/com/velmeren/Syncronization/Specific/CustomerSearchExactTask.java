/*
 * Looks up at most one customer by exact code, cell phone, phone or email, stores each result
 * locally and hands the stored customers to the optional callback. prepareParams builds the
 * criteria, and the base search task runs the request. Processing fills the result list inside the
 * background transaction. The callback then gets the list on success, a progress call on start and
 * the exception on error.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchExactTask extends EntitiesSearchTask {

    private static final String mResourceUrl = "v1/customer/search/exact";

    private static final String CUSTOMER_CODE_KEY = "customerCode";
    private static final String CELL_PHONE_KEY = "cellPhone";
    private static final String MAX_RESULTS_KEY = "maxResults";
    private static final String PHONE_KEY = "phone";
    private static final String EMAIL_KEY = "email";

    private final Callback mCallback;
    private List<DBCustomer> mCustomers;

    public CustomerSearchExactTask(Map<String, Object> params, Callback callback) {
        super(mResourceUrl, params, DBCustomer.class);

        mCallback = callback;
    }

    /**
     * Empty or blank values are left out, and maxResults 1 is added only when some criterion
     * remains. Example: customerCode "  ", cellPhone null, phone " 555 " and email "" give phone
     * "555" with maxResults 1. If every value is blank the map is empty, which
     * performExactCustomerSearch treats as nothing to search.
     */
    public static Map<String, Object> prepareParams(String customerCode, String cellPhone, String phone, String email) {
        Map<String, Object> params = new HashMap<>();

        addParameter(params, CUSTOMER_CODE_KEY, customerCode);
        addParameter(params, CELL_PHONE_KEY, cellPhone);
        addParameter(params, PHONE_KEY, phone);
        addParameter(params, EMAIL_KEY, email);

        if (!params.isEmpty()) {
            params.put(MAX_RESULTS_KEY, 1);
        }

        return params;
    }

    private static void addParameter(Map<String, Object> params, String paramName, String paramValue) {
        if (paramValue == null) {
            return;
        }

        // Trimming happens before the empty check, so values made only of whitespace are dropped.
        paramValue = paramValue.trim();
        if (paramValue.length() == 0) {
            return;
        }

        params.put(paramName, paramValue);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject object) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONObject node = object.getJSONObject("data");
        // The results sit in a nested "data" array inside the outer "data" object.
        mObjectsReceived = node.getJSONArray("data");

        // The list is rebuilt for each response, so the callback sees only this reply's customers.
        mCustomers = new ArrayList<>();
        for (int i = 0; i < mObjectsReceived.length(); i++) {
            DBCustomer commission = (DBCustomer)SyncableEntity.replaceFromJSON(DBCustomer.class, mObjectsReceived.getJSONObject(i));
            mCustomers.add(commission);
        }
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject object) {
        super.onReceivedJsonDidProcess(object);

        if(mCallback != null) {
            // Passes the list filled during processing, which may be empty.
            mCallback.onSuccess(mCustomers);
        }
    }

    @Override
    protected void notifyListenerOfStart() {
        super.notifyListenerOfStart();

        if(mCallback != null) {
            mCallback.onProgress(null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception ex) {
        super.notifyListenerOfError(ex);

        if(mCallback != null) {
            mCallback.onError(ex);
        }
    }
}
