/*
 * Base for list fragments that show cursor data for one customer and refresh it from the server
 * through a sync manager owned by each fragment. A static cache keyed by subclass simple name
 * records the customer mobile id each subclass last synced, so skipDataRefresh can avoid repeating
 * a sync. Pull to refresh drops that entry and calls requestRemoteDataIfNeeded, which subclasses
 * override, typically checking skipDataRefresh before calling startRemoteDataSync. The inner sync
 * manager drives the swipe spinner and error message from its start, stop and failure events, and
 * ignores events once it has been aborted or replaced.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.HashMap;

public abstract class CustomerDataListBaseFragment extends CursorFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Shared by every instance of every subclass; two instances of the same subclass share one
     * entry, and the whole map is cleared when any fragment receives a different customer object.
     */
    private static HashMap<String, Long> mLastSyncedCustomerCache = new HashMap<>();

    /**
     * Replaced by startRemoteDataSync whenever a new sync is requested while the current manager
     * is not idle.
     */
    private SyncManager mSyncManager;

    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected TextView mErrorMessageView;

    private DBCustomer mCustomer;

    public CustomerDataListBaseFragment() {
        mSyncManager = new CustomerDataSyncManager();
    }

    public synchronized SyncManager getSyncManager() {
        return mSyncManager;
    }
    public void setSyncManager(SyncManager syncManager) {
        mSyncManager = syncManager;
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }
    public void setCustomer(DBCustomer customer) {
        // The comparison is by reference, so setting another object for the same customer still
        // clears the cache, while setting the same object keeps it.
        if (mCustomer != customer) {
            mLastSyncedCustomerCache.clear();
        }
        mCustomer = customer;
        // Without a view there is nothing to reload; the new customer is picked up when the view
        // is created.
        if (getView() != null) {
            reloadData();
        }
    }

    /**
     * Returns null when this subclass has no recorded sync, for example after onRefresh or a
     * customer change.
     */
    protected Long getLastSyncedCustomerMobileId() {
        return mLastSyncedCustomerCache.get(getClass().getSimpleName());
    }

    protected int getEmptyViewTextId() {
        return R.string.customer_profile_empty_data;
    }

    protected int getLayoutId() {
        return R.layout.fragment_customer_data_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts from getLayoutId must contain listView, swipe_refresh_layout and empty_view,
        // which are used without null checks; error_message_view may be absent.
        View view = inflater.inflate(getLayoutId(), container, false);

        mListView = view.findViewById(R.id.listView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mErrorMessageView = view.findViewById(R.id.error_message_view);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(getEmptyViewTextId());
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the spinner or error message when the view is recreated while the retained sync
        // manager is still running or paused.
        SyncManager.State syncManagerState = getSyncManager().getState();
        if (syncManagerState == SyncManager.State.IN_PROGRESS) {
            setRefreshing(true);
        }
        if (syncManagerState == SyncManager.State.PAUSED) {
            setErrorMessageVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an empty string with no customer; otherwise the text starts with " AND" and is meant
     * to be appended to an existing condition.
     */
    protected String getCustomerQuerySelection() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return "";
        }

        // Matches the customer or any linked customer, by server id or by mobile id. For id 5,
        // mobileId 9: " AND ((DBCustomer.id = 5 or DBCustomer.parentCustomerId = 5) or
        // (DBCustomer.mobileId = 9 or DBCustomer.parentCustomerMobileId = 9))".
        String linkedCustomerSelection = String.format(" AND ((%s) or (%s))",
                String.format("DBCustomer.%s = %3$s or DBCustomer.%s = %3$s", "id", "parentCustomerId", customer.id),
                String.format("DBCustomer.%s = %3$s or DBCustomer.%s = %3$s", "mobileId", "parentCustomerMobileId", customer.mobileId));

        return linkedCustomerSelection;
    }

    @Override
    protected AdapterView<CursorAdapter> getAdapterView() {
        // ListView is an AdapterView<ListAdapter>, so the cast to AdapterView<CursorAdapter> has
        // to go through the raw type.
        return (AdapterView<CursorAdapter>) (AdapterView) mListView;
    }

    @Override
    public void onRefresh() {
        // With the entry gone, the mobile id check in skipDataRefresh compares against null and
        // fails, so the next request syncs again.
        mLastSyncedCustomerCache.remove(getClass().getSimpleName());
        requestRemoteDataIfNeeded();
    }

    protected void startProgress() {
        setRefreshing(true);
        setErrorMessageVisibility(View.GONE);
    }

    protected void stopProgress() {
        setRefreshing(false);
    }

    private void setRefreshing(final boolean isRefreshing) {
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // Posting to the main looper lets sync callbacks from other threads call this; the spinner
        // changes later, not before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public synchronized void run() {
                mSwipeRefreshLayout.setRefreshing(isRefreshing);
            }
        });
    }

    private void setErrorMessageVisibility(int visibility) {
        if (mErrorMessageView != null) {
            mErrorMessageView.setVisibility(visibility);
        }
    }

    /**
     * Does nothing by default; subclasses override it to start their own sync.
     */
    public void requestRemoteDataIfNeeded() {}

    /**
     * Returns true for an invalid customer, false when the manager is paused so the sync can
     * continue, and otherwise true only if this customer was the last one synced. Example:
     * mobileId 9 with cached 9 and state STOPPED turns the spinner off, reloads a valid cursor and
     * returns true; with state IN_PROGRESS it returns true and leaves the UI as is.
     */
    protected boolean skipDataRefresh() {
        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return true;
        }

        SyncManager.State syncManagerState = getSyncManager().getState();
        if (syncManagerState == SyncManager.State.PAUSED) {
            return false;
        }

        boolean skipRefresh = customer.mobileId.equals(getLastSyncedCustomerMobileId());
        if (skipRefresh && syncManagerState == SyncManager.State.STOPPED) {
            stopProgress();
            if (DBManager.isValidCursor(getCursor())) {
                reloadData();
            }
        }

        return skipRefresh;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * The customer is recorded before the scenario is added, so skipDataRefresh treats this
     * customer as synced even while the sync is still running.
     */
    protected void startRemoteDataSync(SyncScenario syncScenario) {
        DBCustomer customer = getCustomer();
        final Long customerMobileId = customer != null ? customer.mobileId : null;
        mLastSyncedCustomerCache.put(getClass().getSimpleName(), customerMobileId);

        SyncManager syncManager = getSyncManager();
        // A busy manager is aborted and replaced instead of being given a second scenario; its
        // later events are then dropped in postIntent.
        if (!syncManager.isIdle()) {
            syncManager.abort();
            syncManager = new CustomerDataSyncManager();
            setSyncManager(syncManager);
        }

        syncManager.addSyncScenario(syncScenario);
    }

    /**
     * An inner class, so its callbacks act on the enclosing fragment's spinner, error view and
     * cursor.
     */
    private class CustomerDataSyncManager extends ICSyncManager {
        @Override
        public void start() {
            // Spinner and error reset happen only on a start from STOPPED; a start from any other
            // state, such as PAUSED, leaves them unchanged.
            if (getState() == State.STOPPED) {
                startProgress();
            }
            LogManager.log("%s start requested, current state: %s, tasks count: %s",
                    getClass().getSimpleName(),
                    getState().name(),
                    getCurrentScenario().getTasks().size());
            super.start();
        }

        @Override
        public void stop() {
            LogManager.log("%s stop requested, current state: %s",
                    getClass().getSimpleName(),
                    getState().name());
            super.stop();
        }

        @Override
        public void abort() {
            LogManager.log("%s aborted, current state: %s",
                    getClass().getSimpleName(),
                    getState().name());
            super.abort();
        }

        @Override
        protected void postIntent(Intent intent) {
            // Events from an aborted manager, or from one no longer held by the fragment, must not
            // touch the UI that a newer sync now owns.
            if (isAborted() || this != getSyncManager()) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch(action) {
                case SyncManager.SYNC_DID_STOP: {
                    LogManager.log("%s stopped", getClass().getSimpleName());
                    stopProgress();
                    // The cursor is reloaded only when valid, so a stop before any data has loaded
                    // just hides the spinner.
                    if (DBManager.isValidCursor(getCursor())) {
                        reloadData();
                    }
                    break;
                }

                // A failure ends the spinner and shows the error view; a missing error object is
                // logged as "?".
                case SyncManager.SYNC_TASK_DID_FAIL: {
                    WebTask webTask = (WebTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);
                    Exception error = (Exception) intent.getSerializableExtra(SyncManager.SYNC_ERROR_KEY);
                    LogManager.log("%s failed: %s", webTask, error != null ? error.getMessage() : "?");
                    stopProgress();
                    setErrorMessageVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }
}
