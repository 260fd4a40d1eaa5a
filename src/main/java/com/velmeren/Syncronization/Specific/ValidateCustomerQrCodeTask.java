/*
 * Sends a scanned QR code to the validation resource and turns the reply into a ValidationResult
 * for the listener. onReceivedValidJson reads the rewards flag and writes the returned customer,
 * child customers and credit card into the local store through SyncableEntity. It also collects
 * promotions into an id-to-text map, and any exception during this work is logged and reported as
 * a failure. stop clears the listener so that a stopped task stays silent.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidateCustomerQrCodeTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/qrcode/validate";

    private TaskWithResultCompletionListener<ValidationResult> mListener;

    public static class ValidationResult {
        public boolean useRewards;
        public DBCustomer customer;
        public DBCreditCardToken creditCard;
        /**
         * Starts as an empty map so callers can read it even when the reply has no promotions.
         */
        public Map<Integer, String> promotions = new HashMap<>();
    }

    public ValidateCustomerQrCodeTask(String qrCode,
                                      TaskWithResultCompletionListener<ValidationResult> listener) {
        super(1, mResourceUrl, prepareParams(qrCode));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String qrCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("qrCode", qrCode);

        return params;
    }

    @Override
    protected void onError(Exception exception) {
        // The listener is null once the task has been stopped.
        if (mListener != null) {
            mListener.onCompleted(this, false, exception.getMessage(), null);
        }
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            if (data == null) {
                mListener.onCompleted(this, false, "No data node", null);
                return;
            }

            ValidationResult result = new ValidationResult();
            // getBoolean throws when useRewards is missing or not boolean, which sends the whole
            // reply to the catch block as a failure.
            result.useRewards = data.getBoolean("useRewards");

            JSONObject customer = data.optJSONObject("customer");
            JSONArray childCustomers = data.optJSONArray("childCustomers");
            JSONObject creditCard = data.optJSONObject("creditCard");
            JSONObject promotions = data.optJSONObject("promotions");

            if (customer != null) {
                result.customer = SyncableEntity.replaceFromJSON(DBCustomer.class, customer);
            }

            if (childCustomers != null) {
                // Child customers are stored locally but not placed in the result; callers must
                // read them from the store.
                SyncableEntity.replaceFromArray(DBCustomer.class, childCustomers);
            }

            if (creditCard != null) {
                result.creditCard = SyncableEntity.replaceFromJSON(DBCreditCardToken.class, creditCard);
            }

            if (promotions != null) {
                JSONArray promotionKeys = promotions.names();
                if (promotionKeys != null) {
                    for (int i = 0; i < promotionKeys.length(); i++) {
                        String promotionKey = promotionKeys.getString(i);
                        // Promotion keys arrive as JSON object names, so each is parsed to an int:
                        // {"15": "Happy hour"} puts 15 mapped to "Happy hour". A non-numeric name
                        // throws, and the whole validation then fails.
                        int key = Integer.parseInt(promotionKey);
                        String value = promotions.getString(promotionKey);
                        result.promotions.put(key, value);
                    }
                }
            }
            if (mListener != null) {
                mListener.onCompleted(this, true, null, result);
            }
        }
        catch(Exception e) {
            // Any parsing or storage exception ends here: it is logged, and the listener, if still
            // set, gets a failure with the exception's message.
            LogManager.log(e);
            if (mListener != null) {
                mListener.onCompleted(this, false, e.getMessage(), null);
            }
        }
    }
}
