/*
 * Reuses the customer list screen to list time-clock employees. It queries the DBEmployee rows
 * matching timeClockEmployeesSelection, sorted case-insensitively by full name. A tap loads the
 * employee for that row and reports it to the listener as the selected customer; long clicks and
 * the footer are turned off. When employee data changes, the current selection is reapplied, sent
 * to the listener again and the list is reloaded.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

public class TimeClockEmployeesFragment extends CustomerListFragment {

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // COLLATE NOCASE makes the sort ignore letter case. With it, "anna" comes before "Bob"; a
        // plain binary sort would put "Bob" first.
        return new CursorFragment.CursorRequest(DBEmployee.class, null,
                DBEmployee.timeClockEmployeesSelection(), null, "fullName COLLATE NOCASE");
    }

    /**
     * The employees of the request above, not the customer list's own query.
     */
    @Override
    protected Cursor getDataCursor(String filter) {
        return loadDataWithSelection(getCursorRequest(), filter);
    }

    @Override
    protected String getSearchHint() {
        return LocalizationManager.getString(R.string.search_employees);
    }

    @Override
    protected void createAndSetFooterView() { }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing null removes the long-press handling set up by the customer list.
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (getListener() == null) return;

                Cursor cursor = getCursor();
                // The cursor may be missing or closed while the list reloads, so the tap is
                // dropped unless the row can be reached. The row's _id is then used to load the
                // full DBEmployee.
                if ((cursor != null) && !cursor.isClosed() && cursor.moveToPosition(position)) {
                    DBEmployee employee = DBEmployee.load(DBEmployee.class, cursor.getInt(cursor.getColumnIndex("_id")));
                    // The employee is remembered so the data-change receiver can reselect it
                    // later.
                    mSelectedCustomer = employee;
                    getListener().onCustomerListCustomerSelected(TimeClockEmployeesFragment.this, employee);
                }
            }
        });
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mModuleDataChanged);
    }

    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reapplies and re-sends the remembered selection before reloading, so the details
            // pick up the changed employee. A null mSelectedCustomer is passed on as is.
            selectCustomer(mSelectedCustomer);
            EventListener listener = getListener();
            if (listener != null) {
                listener.onCustomerListCustomerSelected(TimeClockEmployeesFragment.this, mSelectedCustomer);
            }

            reloadData();
        }
    };
}
