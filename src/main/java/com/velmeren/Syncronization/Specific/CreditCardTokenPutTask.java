/*
 * Uploads credit card tokens and deletes the local copies the server acknowledges. Only tokens
 * flagged as inserted and linked to a customer are sent. The reply's "map" lists the local mobile
 * ids it accepted, and those rows are deleted inside the background transaction.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardTokenPutTask extends StandardPutTask {

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        // Tokens without a customerId stay local until one is set.
        return new Select().from(getEntityClass()).where("isInserted = 1").and("customerId is not null").execute();
    }

    public CreditCardTokenPutTask() {
        super("pos/tokens", DBCreditCardToken.class);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject object) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        logServerResponse();

        JSONObject data = object.getJSONObject("data");
        JSONArray mapArray = data.getJSONArray("map");

        // Each map entry's "key" is read as a local mobile id. optLong gives 0 when the key is
        // missing.
        List<Long> mobileDbIds = ListHelper.select(mapArray, new ListHelper.ItemDelegate<JSONObject, Long>() {
            @Override
            public Long getItem(JSONObject item) {
                return item.optLong("key");
            }
        });

        String keys = ListHelper.join(mobileDbIds);

        // Example: keys 4 and 9 become a "mobileId IN (...)" clause with the ids as
        // ListHelper.join renders them, and exactly those two rows are deleted.
        new Delete().from(getEntityClass()).where(String.format("%s IN (%s)", "mobileId", keys)).execute();
    }
}
