/*
 * Downloads customers by id in a sync run and reports the outcome to an optional callback. Each
 * downloadCustomers call creates a fresh manager, stores the callback on it, and adds a scenario
 * holding one MissingCustomersTask. The finished and failed hooks run the base handling first,
 * then call onSuccess or onError.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.isskit.Helpers.Callback;

import java.util.List;

public class CustomerSyncManager extends ICSyncManager {
    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> callback) {
        mCallback = callback;
    }

    @Override
    protected void onSyncFinished() {
        super.onSyncFinished();

        if (mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed() {
        super.onSyncFailed();

        if (mCallback != null) {
            // Failure carries no exception, so callback implementations must accept a null error.
            mCallback.onError(null);
        }
    }

    private static CustomerSyncManager getSyncManager(Callback<Void> callback) {
        CustomerSyncManager syncManager = new CustomerSyncManager();
        syncManager.setCallback(callback);
        return syncManager;
    }

    private static ICSyncScenario downloadCustomersSyncScenario(List<Integer> customerIds) {
        ICSyncScenario scenario = new ICSyncScenario();

        // Download the customers with the given ids
        scenario.addTask(new MissingCustomersTask(customerIds));
        return scenario;
    }

    public static void downloadCustomers(List<Integer> customerIds, Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(downloadCustomersSyncScenario(customerIds));
    }
}
