package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get task that reads a top-level "data" array, replaces local entities from it and keeps the
 * array for counting.
 */
public class SpecialGetTask extends StandardGetTask {
    protected JSONArray mObjectsReceived;

    public SpecialGetTask(int method, String resourceUrl, Map<String, Object> params,
                          Class<? extends SyncableEntity> entityClass) {
        super(method, resourceUrl, params, entityClass);
    }

    public SpecialGetTask(String resourceUrl, Map<String, Object> params,
                          Class<? extends SyncableEntity> entityClass) {
        super(resourceUrl, params, entityClass);
    }

    @Override
    public int getObjectsReceivedCount() {
        // Before a response has been processed the count is 0.
        int objectsReceived = 0;
        if (mObjectsReceived != null) {
            objectsReceived += mObjectsReceived.length();
        }
        return objectsReceived;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // The cast throws ClassCastException if "data" is present but not an array.
        mObjectsReceived = (JSONArray) json.opt("data");

        if (mObjectsReceived == null) {
            // A missing node is reported as IllegalAccessException, one of the exception types
            // this method is declared to throw.
            throw new IllegalAccessException("No 'data' node in response");
        }

        logReceivedObjectsIfNeeded();
        onImportedObtainedEntities(replaceEntitiesFromArray(mObjectsReceived));
    }

    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        // This is the marker method to be overridden in tasks, that required imported entities for post-processing
    }

    @Override
    protected void updateRowVersion(Long rowVersion) {
        // Special Get task ignores the row version received from the server,
        // so the next call of special get will operate with the same row version.
    }
}
