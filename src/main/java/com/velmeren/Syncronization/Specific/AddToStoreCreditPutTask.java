/*
 * Uploads register tasks of the add-to-store-credit type to pos/tasks, then deletes the local rows
 * whose mobile ids come back in the response.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToStoreCreditPutTask extends StandardPutTask {

    public AddToStoreCreditPutTask() {
        super("pos/tasks", DBRegisterTask.class);
    }

    /**
     * Only rows of this type are sent; other register task types stay in the table untouched.
     */
    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        return new Select().from(getEntityClass())
                .where("type = ?", DBRegisterTask.Type.AddToStoreCredit.getId())
                .execute();
    }

    /**
     * Does not call the base handling: the response's data array is used only to delete the
     * matching local rows, not to store server data.
     */
    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject content) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONArray data = content.getJSONArray("data");
        SyncableEntity.deleteByMobileIds(data, DBRegisterTask.class);
    }
}
