/*
 * Runs customer searches as sync scenarios and relays progress and failures to one callback
 * instead of broadcasting intents. Each scenario first uploads pending local customers and then
 * runs the exact or free-text search task. Every task in an added scenario gets a 15000 timeout.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Map;

public class CustomerSearchSyncManager extends ICSyncManager {

    private Callback mCallback;

    public CustomerSearchSyncManager(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void postIntent(Intent broadcastIntent) { }

    @Override
    public void addSyncScenario(SyncScenario syncScenario) {
        for (WebTask task : syncScenario.getTasks()) {
            // The timeout is set before the scenario goes to the base manager, so it applies to
            // every task in it.
            task.setTimeOut(15000);
        }
        super.addSyncScenario(syncScenario);
    }

    private static ICSyncScenario customerSearchExactScenario(Map<String, Object> params, Callback callback) {
        ICSyncScenario syncScenario = new ICSyncScenario();
        // Within the scenario the customer upload comes before the search task.
        syncScenario.addTask(new CustomersPutTask());
        syncScenario.addTask(new CustomerSearchExactTask(params, callback));

        return syncScenario;

    }

    private static ICSyncScenario customerSearchScenario(Map<String, Object> params, Callback callback) {
        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.addTask(new CustomersPutTask());


        syncScenario.addTask(new CustomerSearchTask(params, callback));

        return syncScenario;

    }

    public static CustomerSearchSyncManager performExactCustomerSearch(Map<String, Object> params, Callback callback) {
        // With no criteria no manager is created: the callback gets a success with null and the
        // caller gets null back, so callers must check for it.
        if (params.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return null;
        }

        CustomerSearchSyncManager mgr = new CustomerSearchSyncManager(callback);

        mgr.addSyncScenario(customerSearchExactScenario(params, callback));

        return mgr;
    }

    public static CustomerSearchSyncManager performCustomerSearch(Map<String, Object> params, Callback callback) {
        CustomerSearchSyncManager mgr = new CustomerSearchSyncManager(callback);

        mgr.addSyncScenario(customerSearchScenario(params, callback));

        return mgr;
    }

    @Override
    public void onTaskStarted(WebTask task) {
        super.onTaskStarted(task);

        // This fires for every task that starts, including the upload, so the callback may get
        // several progress calls.
        if(mCallback != null)
            mCallback.onProgress(null);
    }

    @Override
    public void onTaskFailed(WebTask task, Exception exception) {
        super.onTaskFailed(task, exception);

        // This also fires when the upload task fails, not only the search.
        if(mCallback != null)
            mCallback.onError(exception);
    }
}
