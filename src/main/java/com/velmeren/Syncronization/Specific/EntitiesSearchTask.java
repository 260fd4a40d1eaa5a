/*
 * Runs a search request for one syncable entity type and reports which entities it brought back.
 * As imported entities arrive, their ids collect in a list that is created on first use. When
 * processing finishes, the ids travel in broadcast intents: one announces changed data when
 * anything was received, and one goes out under an optional event name chosen by the caller. When
 * that event name is set, errors are delivered on the same action as an intent extra, so receivers
 * see both outcomes in one place.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EntitiesSearchTask
        extends SpecialGetTask
{
    public static final int REMOTE_SEARCH_MIN_CHARACTERS_COUNT = 3;

    /**
     * Extra key under which both the data-change intent and the completion intent carry the
     * obtained entity ids.
     */
    public static final String ENTITIES_IDS = "ENTITIES_IDS";
    private String mOnCompletionEventName;
    private ArrayList<Integer> mObtainedEntitiesIds;

    /**
     * Created on first use, so callers and the broadcast code never see null. Ids from every
     * import call are appended to the same list, duplicates included.
     */
    public ArrayList<Integer> getObtainedEntitiesIds()
    {
        if (mObtainedEntitiesIds == null) {
            mObtainedEntitiesIds = new ArrayList<>();
        }

        return mObtainedEntitiesIds;
    }

    /**
     * A null result is checked by the caller and only skips the data-change broadcast.
     */
    protected Intent getDataDidChangeIntent() {
        return IntentBuilder.dataDidChange(getEntityClass()).getIntent();
    }

    public String getOnCompletionEventName() {
        return mOnCompletionEventName;
    }

    public void setOnCompletionEventName(String onCompletionEventName) {
        mOnCompletionEventName = onCompletionEventName;
    }

    public EntitiesSearchTask(String resourceName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resourceName, params, entityClass);
    }

    public EntitiesSearchTask(int httpMethod, String resourceName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass)
    {
        super(httpMethod, resourceName, params, entityClass);
    }

    /**
     * Base import handling runs first, then each imported entity's id is appended, so the list
     * grows across several import batches of one search.
     */
    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        super.onImportedObtainedEntities(entities);

        for(SyncableEntity entity : entities) {
            getObtainedEntitiesIds().add(entity.id);
        }
    }

    @Override
    protected void performHttpRequest() {
        //an entities search request sends the 'version' parameter as null
        getParams().put("version", null);
        LogManager.log("EntitiesSearchTask %s\nparams: %s\nstarted executing", this, getParamsJsonString());
        super.performHttpRequest();
    }

    /**
     * Finishing is triggered only here, after the received JSON has been processed and its
     * entities imported, so the id list is complete before it is broadcast.
     */
    @Override
    protected void onReceivedJsonDidProcess(JSONObject jsonObject) {
        notifyListenerOfFinish();
    }

    @Override
    protected void notifyListenerOfFinish()
    {
        int objectsReceivedCount = getObjectsReceivedCount();

        LogManager.log("EntitiesSearchTask %s objects found on server (%s): %s",
                getEntityClass(), objectsReceivedCount, getResponseJsonString());

        // The data-change broadcast goes out only when the server returned at least one object. A
        // search with zero results still sends the completion event below, with an empty id list.
        if (objectsReceivedCount > 0) {
            Intent dataDidChangeIntent = getDataDidChangeIntent();
            if (dataDidChangeIntent != null) {
                dataDidChangeIntent.putIntegerArrayListExtra(ENTITIES_IDS, getObtainedEntitiesIds());
                BroadcastManager.sendBroadcast(dataDidChangeIntent);
            }
        }

        if(getOnCompletionEventName() != null) {
            Intent onCompletionEventIntent = new Intent(getOnCompletionEventName());
            onCompletionEventIntent.putIntegerArrayListExtra(ENTITIES_IDS, getObtainedEntitiesIds());
            BroadcastManager.sendBroadcast(onCompletionEventIntent);
        }

        // The base finish notification runs last, after both broadcasts.
        super.notifyListenerOfFinish();
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        // With a completion event name, the exception rides as the "error" extra on that event and
        // the base class is told the task finished rather than failed. Without a name, the normal
        // base error path runs.
        if (getOnCompletionEventName() != null) {
            super.notifyListenerOfFinish();
            Intent onCompletionEventIntent = new Intent(getOnCompletionEventName());
            onCompletionEventIntent.putExtra("error", e);
            BroadcastManager.sendBroadcast(onCompletionEventIntent);
        } else {
            super.notifyListenerOfError(e);
        }
    }
}
