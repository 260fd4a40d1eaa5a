/*
 * Lists the chosen employee's time clock entries for the current day, with a header row, and hides
 * the list until an employee is set. Whenever the data is reloaded, getDataCursor runs a raw SQL
 * query bound to the employee id and a midnight-to-now window. Rows are filled through a
 * ViewHolder cached on each row view. A shared receiver reloads the data when time clock or
 * department records change, so the list follows edits made elsewhere.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;

public class TimeClockHistoryFragment extends CursorFragment implements TimeClockSubPage {

    private ListView mListView;
    private DBEmployee mEmployee;

    /**
     * Registered and unregistered through observeBroadcasts, so it only reloads while the base
     * class keeps the broadcasts enabled.
     */
    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    /**
     * Reloads first so the cursor matches the new employee, then updates visibility. If this runs
     * before the view exists, invalidateView returns at once and onViewCreated applies the
     * visibility later.
     */
    @Override
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
        reloadData();
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_time_clock_history, viewGroup, false);
        mListView = (ListView) rootView.findViewById(R.id.timeClockHistoryListView);

        // The list is passed as parent so the header gets list layout params, but false keeps it
        // unattached until addHeaderView adds it.
        View header = layoutInflater.inflate(R.layout.view_time_clock_history_header, mListView, false);
        mListView.addHeaderView(header);

        // getView() is still null while onCreateView runs, so this call returns early; the call in
        // onViewCreated is the one that takes effect.
        invalidateView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }
        // With no employee the whole list, header included, is GONE, since getDataCursor returns
        // null in that case.
        mListView.setVisibility(getEmployee() != null ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void observeBroadcasts(boolean enable) {
        // Super is called so the base class's own broadcasts stay registered; both entity event
        // names go to the same receiver.
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcasts(enable,
                mModuleDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBTimeClockDepartment.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClock.class)
        );
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected Cursor getDataCursor(String s) {
        // Without an employee there is no cursor and no rows.
        if (getEmployee() == null) {
            return null;
        }
        // Both bounds are epoch milliseconds passed as strings. For example, with midnight at 1000
        // and now at 5000, an entry with timeIn 500 and timeOut 2000 is kept because its timeOut
        // falls in the inclusive range. The LEFT JOIN keeps entries that have no matching
        // department, with depname null. The arguments follow placeholder order: employee id, then
        // startDay and now twice.
        Date date = DateUtil.now();
        Date today = DateUtil.beginningOfDay(date);
        String now = String.valueOf(date.getTime());
        String startDay = String.valueOf(today.getTime());

        // Entries of the current day, clocked in or out between midnight and now
        return ActiveAndroid.getDatabase().rawQuery(
                "SELECT tc.*, dep.name as depname FROM DBTimeClock tc LEFT JOIN DBTimeClockDepartment dep ON tc.timeClockTypeId = dep.id WHERE tc.isDeleted = 0 AND tc.employeeId = ? AND (tc.timeIn BETWEEN ? AND ? OR tc.timeOut BETWEEN ? AND ?) order by tc.timeIn ASC",
                new String[]{getEmployee().id.toString(), startDay, now, startDay, now});
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.item_time_clock_history, viewGroup, false);
    }

    @Override
    protected void bindView(View view,  Context context, Cursor item) {
        ViewHolder holder = ViewHolder.getViewHolder(view);
        Long timeOut = item.getLong(item.getColumnIndex("timeOut"));
        Long timeIn = item.getLong(item.getColumnIndex("timeIn"));
        String department = item.getString(item.getColumnIndex("depname"));
        // A zero timeOut means the entry is still open, so the localized none text is shown
        // instead of a time.
        boolean clockedOut = timeOut > 0;
        String timeInString = formantTime(timeIn);
        String timeOutString = formantTime(timeOut);

        holder.timeInValueTextView.setText(timeInString);
        holder.timeOutValueTextView.setText(!clockedOut ? LocalizationManager.getString(R.string.none) : timeOutString);
        holder.departmentTextView.setText(department);
    }

    // 131089: numeric date with time
    private String formantTime(Long time) {
        // Zero is treated as no time recorded, so it shows the localized none text rather than a
        // date at the start of the epoch.
        return time == 0 ? LocalizationManager.getString(R.string.none) : LocalizationManager.formatDate(new Date(time), 131089);
    }


    @Override
    public ICFragment getFragment() {
        return this;
    }

    /**
     * Caches the row's text views in the view tag, so findViewById runs only the first time a row
     * view is bound.
     */
    private static class ViewHolder {
        TextView timeInValueTextView;
        TextView timeOutValueTextView;
        TextView departmentTextView;

        static ViewHolder getViewHolder(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        private ViewHolder(View view) {
            timeInValueTextView = (TextView) view.findViewById(R.id.time_in_value_text_view);
            timeOutValueTextView = (TextView) view.findViewById(R.id.time_out_value_text_view);
            departmentTextView = (TextView) view.findViewById(R.id.time_clock_department);
        }
    }
}
