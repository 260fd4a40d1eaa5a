/*
 * Downloads entities of one class from the server in pages and replaces them in the local
 * database. prepareEntities puts the stored table version into the request parameters. Each
 * response's data node supplies the page number, page count, new version and inserted/updated
 * arrays, which are replaced into the database during the background transaction. After each page,
 * onReceivedJsonDidProcess either finalizes the task or raises the page parameter and requests
 * again, and the stored version is replaced only once the last page has been processed.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardGetTask extends EntitiesSyncTask {
    /**
     * Paging state and arrays from the most recent response, read by the last-page check and the
     * received count.
     */
    private int mCurrentPageReceived;
    private int mNumberOfPages;
    private Long mVersionOfDataReceived;
    private JSONArray mInsertedObjectsReceived;
    private JSONArray mUpdatedObjectsReceived;

    private List<? extends SyncableEntity> mProcessedEntities;

    protected List<? extends SyncableEntity> getProcessedEntities() {
        return mProcessedEntities;
    }

    private void setProcessedEntities(List<? extends SyncableEntity> newProcessedEntities) {
        mProcessedEntities = newProcessedEntities;
    }

    public StandardGetTask(String relativeUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(relativeUrl, params, entityClass);
    }

    public StandardGetTask(int method, String relativeUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, relativeUrl, params, entityClass);
    }

    @Override
    protected void prepareEntities() {
        // Sent as the 'version' parameter; only the version from the final page later overwrites
        // the stored value.
        Long lastUpdatedDate = DBTableVersion.getVersionForEntity(getEntityVersionClassKey());
        getParams().put("version", lastUpdatedDate);
    }

    protected String getEntityVersionClassKey() {
        return DBTableVersion.getEntityClassKey(getEntityClass());
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject responseJson) throws ParseException,
            InstantiationException, JSONException, IllegalAccessException {
        // opt yields null for a missing node, handled below; a data node that is not a JSON object
        // fails the cast.
        JSONObject data = (JSONObject)responseJson.opt("data");
        if (data == null) {
            throw new IllegalAccessException("No 'data' node in response");
        }

        mCurrentPageReceived = data.optInt("page");
        // Without paging fields, page defaults to 0 and numberOfPages to 1, so the response counts
        // as the last page: 0 + 1 >= 1.
        mNumberOfPages = data.optInt("numberOfPages", 1);
        mVersionOfDataReceived = data.optLong("version");
        mInsertedObjectsReceived = data.optJSONArray("inserted");
        mUpdatedObjectsReceived = data.optJSONArray("updated");

        // Missing arrays abort processing before any entity is replaced.
        if (mInsertedObjectsReceived == null) {
            throw new IllegalAccessException("No 'inserted' node in response");
        }

        if (mUpdatedObjectsReceived == null) {
            throw new IllegalAccessException("No 'updated' node in response");
        }

        logReceivedObjectsIfNeeded();

        List<? extends SyncableEntity> insertedObjects = replaceEntitiesFromArray(mInsertedObjectsReceived);
        List<? extends SyncableEntity> updatedObjects = replaceEntitiesFromArray(mUpdatedObjectsReceived);

        List<SyncableEntity> processedObjects = new ArrayList<>();
        processedObjects.addAll(insertedObjects);
        processedObjects.addAll(updatedObjects);

        setProcessedEntities(processedObjects);

        // The processed hook and the change broadcast run only for pages that carried objects.
        if (getObjectsReceivedCount() > 0) {
            onEntitiesProcessedInBackground();
        }

        // The version is saved only after the last page, so a run interrupted midway keeps the old
        // version and the next run requests from it again.
        if (isLastPageProcessed()) {
            updateRowVersion(mVersionOfDataReceived);
        }
    }

    protected void logReceivedObjectsIfNeeded() {
        int receivedObjectsCount = getObjectsReceivedCount();
        if (receivedObjectsCount > 0) {
            LogManager.log("%s\nparams: %s\ngot %s objects downloaded from server (%s): %s", this, getParamsJsonString(), getEntityClass(), receivedObjectsCount, getResponseJsonString());
        }
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject responseJson) {
        if (this.isInterrupted()) {
            return;
        }

        if (isLastPageProcessed()) {
            finalizeTask();
        } else {
            requestNextPage();
        }
    }

    protected void requestNextPage() {
        int nextPage = mCurrentPageReceived + 1;

        getParams().put("page", nextPage);
        notifyListenerOfPageDidChanged(nextPage, mNumberOfPages);

        // Calls performHttpRequest directly, skipping execute's preparation checks, so the
        // 'version' parameter stays as first prepared and only 'page' changes.
        performHttpRequest();
    }

    // TODO: Page requested and page received are almost the same. Think to join them.
    private int getPageRequested() {
        Integer result = (Integer)getParams().get("page");
        return (result != null) ? result : 0;
    }

    protected boolean isLastPageProcessed() {
        // Pages are zero-based: with 3 pages, receiving page 2 gives 2 + 1 >= 3, the last page,
        // while page 1 gives 2 >= 3, false.
        return mCurrentPageReceived + 1 >= mNumberOfPages;
    }

    public int getObjectsReceivedCount() {
        int count = 0;

        if (mInsertedObjectsReceived != null) {
            count += mInsertedObjectsReceived.length();
        }

        if (mUpdatedObjectsReceived != null) {
            count += mUpdatedObjectsReceived.length();
        }

        return count;
    }

    protected void updateRowVersion(Long newVersion) {
        DBTableVersion.setVersionForEntity(getEntityVersionClassKey(), newVersion);
    }
}
