/*
 * Adds a prepare-then-send step in front of SyncTask's request. execute runs onPreExecute, which
 * may divert into prepareEntitiesInBackground. That method runs prepareEntities inside a database
 * transaction as a background operation. On the main thread it then sets the prepared flag, calls
 * onEntitiesPrepared and calls execute again, which now passes through to SyncTask.execute.
 * Subclasses override the empty hooks, and onEntitiesProcessedInBackground moves processing
 * callbacks and the entity-change broadcast onto the main thread.
 */
package com.velmeren.isskit.Synchronization;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Map;

public class EntitiesSyncTask extends SyncTask {
    /**
     * Bound to the main looper, so anything posted here runs on the main thread whichever thread
     * posts it.
     */
    private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    /**
     * While false, onPreExecute starts preparation instead of letting execute reach the request; a
     * failed preparation sets it back to false so the next execute retries.
     */
    private boolean mIsDataPrepared = false;

    EntitiesSyncTask(int method, String relativeUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, relativeUrl, params, entityClass);
    }

    EntitiesSyncTask(String relativeUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(relativeUrl, params, entityClass);
    }

    /**
     * Returns true if the data to be synced has already been queried and prepared
     */
    protected boolean isDataPrepared() {
        return mIsDataPrepared;
    }

    protected void setDataPrepared(boolean newIsDataPrepared) {
        mIsDataPrepared = newIsDataPrepared;
    }

    protected void prepareEntitiesInBackground() {
        startBackgroundTask(new BackgroundOperation(this, "PrepareEntitiesOperation",
                // Executed in background
                new TaskRunnable() {
                    @Override
                    public void run() throws Exception {
                        // If prepareEntities throws, setTransactionSuccessful is skipped and
                        // endTransaction rolls the transaction back.
                        ActiveAndroid.beginTransaction();
                        try {
                            prepareEntities();
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                },
                // Executed in the main queue
                new Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The flag must be set before calling execute again, or onPreExecute would
                        // start another preparation and loop.
                        setDataPrepared(true);
                        onEntitiesPrepared();
                        EntitiesSyncTask.this.execute();
                    }

                    @Override
                    public void onError(Exception exception) {
                        LogManager.log("Failed to prepare %s entities, reason: %s", getEntityClass().getSimpleName(), exception);
                        setDataPrepared(false);

                        notifyListenerOfError(exception);
                    }
                }));
    }

    protected void prepareEntities() {
        // Override in subclasses
    }

    /**
     * Returns true only when execute may go on to the request; a running background operation is
     * resumed, an interrupted task is reset, and unprepared data is prepared first, with execute
     * re-entered afterwards.
     */
    protected boolean onPreExecute() {
        // Off the main thread, debug builds fail with an AssertionError while other builds only
        // log and carry on.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (sIsDebugBuild) {
                throw new AssertionError("EntitiesSyncTask.execute() is called from background!");
            } else {
                LogManager.log("WARNING! EntitiesSyncTask.execute() is called from background!");
            }
        }

        if (getActiveBackgroundTask() != null) {
            resume();
            return false;
        }

        if (isInterrupted()) {
            reset();
        }

        if (!isDataPrepared()) {
            prepareEntitiesInBackground();
            return false;
        }

        return true;
    }

    @Override
    public void execute() {
        if (!onPreExecute()) {
            return;
        }
        super.execute();
    }

    /**
     * Called during background processing; posting runs the hook and the broadcast on the main
     * thread.
     */
    protected void onEntitiesProcessedInBackground() {
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                onEntitiesProcessed();
                BroadcastManager.broadcastEntityChanges(getEntityClass());
            }
        });
    }

    protected void onEntitiesProcessed() {
        // Override in subclasses
    }

    protected void onEntitiesPrepared() {
        // Override in subclasses
    }
}
