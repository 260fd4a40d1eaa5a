package com.velmeren.isskit.Synchronization;

import android.os.Handler;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads locally inserted and updated entities in pages of DEFAULT_PAGE_SIZE, one HTTP request
 * per page, then records server keys and clears the modified flags.
 */
public abstract class EntitiesPutTask extends EntitiesSyncTask {
    public static final String TAG = "EntitiesPutTask";

    public static final String NODE_MAP  = "map";

    private static final int DEFAULT_PAGE_SIZE = 100;

    private List<SyncableEntity> mInsertedObjects;
    private List<SyncableEntity> mUpdatedObjects;
    private List<SyncableEntity> mLastSentObjectsDiff;
    private int mCurrentPage = 0;
    private int mTotalPages;

    public EntitiesPutTask(String name, Class<? extends SyncableEntity> entityClass) {
        // The method code 1 is passed for every put task, and the task name serves as the relative
        // URL.
        super(1, name, null, entityClass);
    }

    private int getCurrentPage() {
        return mCurrentPage;
    }

    private void setCurrentPage(int newCurrentPage) {
        mCurrentPage = newCurrentPage;
    }

    @Override
    protected void prepareEntities() {
        // Synchronized PutTasks should prepare data in a background thread!

        LogManager.log("Preparing %s objects to send...", getEntityClass().getSimpleName());

        // Note: these two methods should query only dirty objects
        mInsertedObjects = queryEntitiesToInsert();
        mUpdatedObjects = queryEntitiesToUpdate();

        // Pages are counted over inserted plus updated objects together; for example, 250 objects
        // at 100 per page give 3 pages, and 0 objects give 0 pages.
        mTotalPages = (int)Math.ceil((double)(mInsertedObjects.size() + mUpdatedObjects.size()) / (double)getPageSize());
    }

    @Override
    protected void onEntitiesPrepared() {
        // Log the amount of objects to be sent
        List<SyncableEntity> insertedObjects = getInsertedObjects();
        List<SyncableEntity> updatedObjects = getUpdatedObjects();

        // Either list may still be null here, so each one counts as zero when missing.
        int entityCount = (insertedObjects != null ? insertedObjects.size() : 0) + (updatedObjects != null ? updatedObjects.size() : 0);
        LogManager.log("Fetched %d %s objects to send", entityCount, getEntityClass().getSimpleName());
    }

    protected From getEntitiesToInsertQuery() {
        // The condition is raw SQL applied to the entity's table, so the column name must match
        // the schema.
        return new Select().from(getEntityClass()).where("isInserted == 1");
    }

    protected List<SyncableEntity> queryEntitiesToInsert() {
        return getEntitiesToInsertQuery().execute();
    }

    protected From getEntitiesToUpdateQuery() {
        return new Select().from(getEntityClass()).where("isUpdated == 1");
    }

    protected List<SyncableEntity> queryEntitiesToUpdate() {
        return getEntitiesToUpdateQuery().execute();
    }

    protected List<SyncableEntity> getInsertedObjects() {
        return mInsertedObjects;
    }

    protected List<SyncableEntity> getUpdatedObjects() {
        return mUpdatedObjects;
    }

    @Override
    protected void reset() {
        setDataPrepared(false);
        setCurrentPage(0);
        mTotalPages = 0;

        super.reset();
    }

    @Override
    public void execute() {
        if (!onPreExecute()) {
            return;
        }

        // Send only if there are objects to send
        boolean shouldDownload = (mInsertedObjects.size() > 0 || mUpdatedObjects.size() > 0);

        if (!shouldDownload)
        {
            notifyListenerOfStart();
            notifyListenerOfFinish();

            // even though there is no HTTP request to execute, we need to execute the FINISHED state processing in the base class
            return;
        }

        // The JSON for the page is built off the main thread because it reloads every object from
        // the database; the HTTP request starts only after that succeeds.
        startBackgroundTask(new BackgroundOperation(this, "PrepareJsonOperation",
                // Executed in background
                new TaskRunnable() {
                    @Override
                    public void run() throws Exception {
                        setParams(getJsonForCurrentPage());
                    }
                },
                // Executed in the main queue
                new Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        EntitiesPutTask.super.execute();
                    }

                    @Override
                    public void onError(Exception exception) {
                        notifyListenerOfError(exception);
                    }
                }));
    }

    @Override
    protected void performHttpRequest() {
        LogManager.log("Performing %s with params:\n%s", this, this.getParamsJsonString());
        super.performHttpRequest();
    }

    // Returns JSON of the objects pending sync from current page
    private Map<String, Object> getJsonForCurrentPage() {
        // The offset indexes the combined list, with inserted objects first and updated objects
        // after; page 2 at 100 per page starts at index 200.
        int offset = getPageSize() * getCurrentPage();
        return getJsonForNumberOfObjectsWithOffset(getPageSize(), offset);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject responseJson) throws ParseException,
            InstantiationException, JSONException, IllegalAccessException {
        // Identify inserted objects that successfully synced and update them with server IDs
        JSONArray mapArray = null;
        JSONObject data = null;

        try {
            // A missing data or map node is only logged, so the mapping step is skipped but sent
            // objects are still cleared.
            data = responseJson.getJSONObject("data");
            mapArray = data.getJSONArray(NODE_MAP);
        } catch (JSONException e) {
            LogManager.log(e);
        }

        // Log the server response after parsing (to make sure it is valid and not something else)
        logServerResponse();

        int entitiesProcessed = processPrimaryKeys(mapArray);
        // This clears the whole page that was sent, not just the objects the server mapped back.
        clearModifiedStateOfObjects(mLastSentObjectsDiff);

        if (entitiesProcessed > 0) {
            onEntitiesProcessedInBackground();
        }
    }

    private int processPrimaryKeys (JSONArray mapArray) {

        // This also covers a JSON null value, which yields no key assignments.
        if (mapArray == null || mapArray == JSONObject.NULL) {
            return 0;
        }

        SyncableEntity.assignPrimaryKeys(mapArray, getEntityClass(), getPrimaryKeyMappingColumnName());

        return mapArray.length();
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject jsonResponse) {
        if (this.isInterrupted()) {
            return;
        }

        // When the final page is reached the task finishes; otherwise the page counter advances
        // and execution starts again.
        if (isEverythingSent()) {
            finalizeTask();
        } else {
            requestNextPage();
        }
    }

    /**
     * This methods prepares a JSON-ready array with inserted/updated
     * objects up to a certain limit. The actual number of objects will
     * be less or equal to the amount limited in totalSlots.
     * Rows which could not be invalidated are left out of the result.
     * @param totalSlots maximum number of objects to include
     * @param offset index of the first object to include
     * @return JSON-ready array with the new/updated objects of this type
     */
    private Map<String, Object> getJsonForNumberOfObjectsWithOffset(int totalSlots, int offset) {
        List<SyncableEntity> objectsDiff = getObjectsToSend();
        // subList returns a view of the fresh combined list; the end index is clamped so the last
        // page can be shorter than a full page.
        objectsDiff = objectsDiff.subList(offset, Math.min(objectsDiff.size(), offset + totalSlots));

        // Kept so the response handler clears exactly the objects sent in this request.
        mLastSentObjectsDiff = objectsDiff;

        List<SyncableEntity> insertedDiff = new ArrayList<>(objectsDiff);
        // An object in both source lists ends up in both inserted and updated; retainAll relies on
        // the entities' equals.
        insertedDiff.retainAll(mInsertedObjects);

        List<SyncableEntity> updatedDiff = new ArrayList<>(objectsDiff);
        updatedDiff.retainAll(mUpdatedObjects);

        // Each object is reloaded from the database so its current values are sent; rows that no
        // longer load are dropped.
        insertedDiff = invalidatePropertyValuesOfObjects(insertedDiff);
        updatedDiff = invalidatePropertyValuesOfObjects(updatedDiff);

        List<Map<String, Object>> inserted = jsonArrayFromObjects(insertedDiff);
        List<Map<String, Object>> updated = jsonArrayFromObjects(updatedDiff);

        Map<String, Object> result = new HashMap<>();
        result.put("inserted", inserted);
        result.put("updated", updated);

        return result;
    }

    public List<SyncableEntity> getObjectsToSend() {
        if (!isDataPrepared()) {
            LogManager.log("%s objects to send were requested while data not yet prepared!", getEntityClass().getSimpleName());
            // This prepares the data synchronously on the calling thread when asked before the
            // background preparation has run.
            prepareEntities();
        }

        List<SyncableEntity> objectsDiff = new ArrayList<>(mInsertedObjects);
        objectsDiff.addAll(mUpdatedObjects);

        return objectsDiff;
    }

    private List<Map<String, Object>> jsonArrayFromObjects(List<SyncableEntity> objects) {

        List<Map<String, Object>> jsonArray = new ArrayList<>();
        for (SyncableEntity object : objects) {
            jsonArray.add(object.toMapRepresentation());
        }

        return jsonArray;
    }

    /**
     * This methods allows to reload values from a list to avoid duplicate keys
     * This is possible if insert and update methods are executed on the same object
     * @param objects the objects to invalidate
     * @return the objects set which are properly instantiated
     */
    protected List<SyncableEntity> invalidatePropertyValuesOfObjects(List<SyncableEntity> objects) {
        List<SyncableEntity> result = new ArrayList<>();
        for (int index = 0; index < objects.size(); index++) {
            SyncableEntity object = objects.get(index);
            // The string is captured before reloading, so a failed load can still be logged by its
            // old value.
            String objectString = object.toString();

            object = Model.load(getEntityClass(), object.getId());
            if (object != null) {
                result.add(object);
            } else {
                LogManager.log("Could not invalidate the properties of object %s", objectString);
            }
        }
        return result;
    }

    protected void clearModifiedStateOfObjects(List<SyncableEntity> objects) {

        List<SyncableEntity> reloadedObjects = invalidatePropertyValuesOfObjects(objects);

        reloadedObjects = ListHelper.filter(reloadedObjects, new ListHelper.ItemDelegate<SyncableEntity, Boolean>() {
            @Override
            public Boolean getItem(SyncableEntity object) {
                // Only reloaded objects that are still flagged and have a row id are reset, which
                // avoids saving objects that were never stored.
                return object.isInModifiedState() && object.id != null;
            }
        });

        LogManager.log("Clearing modified state of %d out of %d synced objects", reloadedObjects.size(), objects.size());

        // All flag resets are committed in one transaction; if any save throws, the error is
        // logged and none of the resets are committed.
        ActiveAndroid.beginTransaction();

        try {
            for (SyncableEntity syncableObject : reloadedObjects) {
                syncableObject.clearModifiedState();
                syncableObject.saveWithoutRelations();
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log("Failed to clear modified state of object: %s", e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private boolean isEverythingSent() {
        // Because we always start the processing from page 0, the following is true only when all pages are already processed
        return mTotalPages == 0 || getCurrentPage() == mTotalPages - 1;
    }

    private void requestNextPage() {
        setCurrentPage(getCurrentPage() + 1);

        // This is necessary, because otherwise this task will be called again in parallel with its own background task
        // that is still in its finishing stage (when processJsonInBackgroundDbTransaction was not executed yet)
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    protected String getPrimaryKeyMappingColumnName() {
        return "mobileId";
    }
}
