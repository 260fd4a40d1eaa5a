/*
 * Imports advertisements through the standard get. Then, inside the same background DB
 * transaction, it rebuilds the local advertisement-to-category rows for every inserted or updated
 * advertisement in the response.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementsGetTask extends StandardGetTask {

    public AdvertisementsGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject content) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // The base import runs first. The "inserted" and "updated" arrays of the data object are
        // then handled in that order.
        super.processJsonInBackgroundDbTransaction(content);
        JSONObject data = (JSONObject)content.opt("data");
        JSONArray insertedAdvertisementJSONArray = data.optJSONArray("inserted");
        JSONArray updatedAdvertisementJSONArray = data.optJSONArray("updated");
        updateCategoryMapsIfNeeded(insertedAdvertisementJSONArray);
        updateCategoryMapsIfNeeded(updatedAdvertisementJSONArray);
    }

    /**
     * For each advertisement, all of its existing category rows are deleted and one new row is
     * written per code. The local rows therefore mirror the server's list, and an empty
     * categoryCodes array leaves the advertisement with no rows. For example, ad 9 of company 2
     * with codes ["A", null] yields rows (2, 9, "A") and (2, 9, null).
     */
    private void updateCategoryMapsIfNeeded(JSONArray advertisementJSONArray) throws JSONException, IllegalAccessException {
        for (int i = 0; i < advertisementJSONArray.length(); i++) {
            JSONObject advertisementJSONObject = (JSONObject) advertisementJSONArray.get(i);
            Integer advertisementId = advertisementJSONObject.getInt("id");
            Integer companyId = advertisementJSONObject.getInt("companyId");

            new Delete().from(DBAdvertisementCategoryMap.class).where("advertisementId = ?", advertisementId).execute();

            JSONArray categoryCodes = advertisementJSONObject.getJSONArray("categoryCodes");
            for (int j = 0; j < categoryCodes.length(); j++) {
                // A JSON null entry is stored as a null category code instead of the text "null".
                String categoryCode = categoryCodes.isNull(j) ? null : categoryCodes.getString(j);
                DBAdvertisementCategoryMap advertisementCategoryMap = new DBAdvertisementCategoryMap();
                advertisementCategoryMap.companyId = companyId;
                advertisementCategoryMap.advertisementId = advertisementId;
                advertisementCategoryMap.categoryCode = categoryCode;
                advertisementCategoryMap.clearModifiedState();
                advertisementCategoryMap.saveWithoutRelations();
            }
        }
    }
}
