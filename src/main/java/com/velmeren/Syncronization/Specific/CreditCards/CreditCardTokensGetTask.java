/*
 * Fetches the stored card tokens for one customer and one card provider. The customer and provider
 * ids are sent as query parameters. The base task is given DBCreditCardToken as its entity class,
 * and the "data" array of the reply is stored through replaceEntitiesFromArray. The listener then
 * receives the resulting list, or on failure a message and a null list.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardTokensGetTask extends StandardGetTask {
    private static String resourceUlr = "pos/tokens";

    private GettingCreditCardTokensCompletionListener mListener;

    public CreditCardTokensGetTask(int customerId, int creditCardProviderId,
                                   GettingCreditCardTokensCompletionListener listener) {
        // The entity class passed here is what getEntityClass returns when the reply is processed.
        super(resourceUlr, createParams(customerId, creditCardProviderId), DBCreditCardToken.class);
        this.mListener = listener;
    }

    private static Map<String, Object> createParams(int customerId, int creditCardProviderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        params.put("creditCardProviderId", creditCardProviderId);
        return params;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // If "data" is missing, optJSONArray gives null, and that null is passed on to
        // replaceEntitiesFromArray.
        JSONArray creditCardTokens = json.optJSONArray("data");
        // The unchecked cast depends on the entity class given to the superclass being
        // DBCreditCardToken.
        List<DBCreditCardToken> list = (List<DBCreditCardToken>) replaceEntitiesFromArray(getEntityClass(), creditCardTokens);
        if (mListener != null) {
            // The listener is called from inside the method that processes the reply within the
            // database transaction, not after that method returns.
            mListener.onGettingCreditCardTokensCompleted(true, null, list);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception exception) {
        if (mListener != null) {
            mListener.onGettingCreditCardTokensCompleted(false, exception.getMessage(), null);
        }
    }

    public interface GettingCreditCardTokensCompletionListener {
        void onGettingCreditCardTokensCompleted(boolean result, String message, List<DBCreditCardToken> list);
    }
}
