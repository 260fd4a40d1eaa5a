/*
 * Shows the selected employee's schedule for the current week as a list with one row per day,
 * including days with no schedule. A single SQLite query generates the week's dates and left-joins
 * the employee's non-deleted schedules onto them. The overrides getDataCursor, createItemView and
 * bindView supply that cursor and its rows to CursorFragment. Setting an employee reloads the data
 * and shows or hides the list, and schedule-change broadcasts trigger a reload.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeClockScheduleFragment extends CursorFragment implements TimeClockSubPage {

    /**
     * Matches the yyyy-MM-dd form produced by SQLite's date(), so week bounds can go into the
     * query and each returned day can be parsed back.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private DBEmployee mEmployee;

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    @Override
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;

        // Reload comes before invalidateView. Both run even if the view does not exist yet, and
        // invalidateView then returns early.
        reloadData();
        invalidateView();
    }

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_time_clock_schedule, container, false);

        mListView = (ListView) fragmentView.findViewById(R.id.timeClockScheduleListView);
        View headerView = inflater.inflate(R.layout.view_time_clock_schedule_header, mListView, false);
        mListView.addHeaderView(headerView);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        if(getView() == null) {
            return;
        }

        // The list stays hidden until an employee is set.
        mListView.setVisibility(getEmployee() != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        // Registers or unregisters the reload receiver for schedule data changes together with the
        // base class's broadcasts.
        BroadcastManager.observeBroadcast(enable, SyncableEntity.getDataDidChangeEventName(DBEmployeeSchedule.class), mModuleDataChanged);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected Cursor getDataCursor(String searchFilter) {
        DBCompany company = DBCompany.currentCompany();

        DBEmployee employee = getEmployee();
        // With no employee or no current company, the method returns a null cursor.
        if(employee != null && company != null) {
            Date now = DateUtil.now();
            Date firstDayOfStartWeek = DateUtil.beginningOfWeek(now);
            Date lastDayOfStartWeek = DateUtil.endOfWeek(now);

            String fromdateStr = mDateFormat.format(firstDayOfStartWeek);
            String todateStr = mDateFormat.format(lastDayOfStartWeek);

            // The three cross-joined digit tables produce offsets 0 to 999; for example a=3, b=1,
            // c=0 gives 3 + 10 = 13. Each offset is added to the week's first day, and the between
            // filter keeps only that week's dates. Schedules join on the local calendar day of
            // start, stored in milliseconds. An unscheduled day still yields one row with null
            // schedule columns, and a day with two schedules yields two rows.
            String sql = "SELECT * FROM ( select d.day\n" +
                    "from (\n" +
                    "    select \n" +
                    "    date(julianday(?) + (a.a + (10 * b.a) + (100 * c.a))) as day\n" +
                    "    from (select 0 as a union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) as a\n" +
                    "    cross join (select 0 as a union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) as b\n" +
                    "    cross join (select 0 as a union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) as c\n" +
                    ") d\n" +
                    "where \n" +
                    "d.day between ? and ?) \n" +
                    "LEFT OUTER JOIN\n" +
                    "( SELECT * FROM DBEmployeeSchedule WHERE isDeleted = 0 AND employeeId = ? AND companyId = ?)\n" +
                    "ON  date(start/1000, 'unixepoch', 'localtime') = day";
            // Parameter order follows the placeholders: the first day both seeds the date series
            // and starts the range, then come the last day, the employee id and the company id.
            return ActiveAndroid.getDatabase().rawQuery(sql, new String[]{fromdateStr, fromdateStr, todateStr, String.valueOf(employee.id), String.valueOf(company.id)});
        }

        return null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_time_clock_schedule, parent, false);
    }

    @Override
    protected void bindView(View view, Context ctx, Cursor cursor) {
        final ViewHolder holder = ViewHolder.getViewHolder(view);

        String dayStr = cursor.getString(cursor.getColumnIndex("day"));
        String titleText = "";
        try {
            //Parse cursor date to display in local format.
            Date dayDate = mDateFormat.parse(dayStr);
            titleText = LocalizationManager.formatDate(dayDate, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing fails, the row shows an empty day title.
        holder.dayTextView.setText(titleText);

        // Resolve if we have schedule for day.
        boolean hasSchedule = !cursor.isNull(cursor.getColumnIndex("_id"));
        // _id is null only for days that the left join matched to no schedule.
        if (!hasSchedule) {
            holder.scheduleValueLayout.setVisibility(View.GONE);
            holder.emptyValueView.setVisibility(View.VISIBLE);
        }else{
            holder.scheduleValueLayout.setVisibility(View.VISIBLE);
            holder.emptyValueView.setVisibility(View.GONE);

            // Values are epoch milliseconds; a stored 0 is shown as none by formantTime.
            Long end = cursor.getLong(cursor.getColumnIndex("end"));
            Long start = cursor.getLong(cursor.getColumnIndex("start"));
            Long startLunch = cursor.getLong(cursor.getColumnIndex("startLunch"));
            Long endLunch = cursor.getLong(cursor.getColumnIndex("endLunch"));


            String startStr = formantTime(start);
            String endStr = formantTime(end);
            String startLunchStr = formantTime(startLunch);
            String endLunchStr = formantTime(endLunch);

            holder.timeInValueTextView.setText(startStr);
            holder.timeOutValueTextView.setText(endStr);
            holder.lunchStartValueTextView.setText(startLunchStr);
            holder.lunchEndValueTextView.setText(endLunchStr);
        }
    }

    private String formantTime(Long time) {
        // Zero means no time was set and shows the localized none text; any other value is
        // formatted as a local time of day.
        return time == 0 ? LocalizationManager.getString(R.string.none) : LocalizationManager.formatDate(new Date(time), DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    public ICFragment getFragment() {
        return this;
    }

    private static class ViewHolder {
        /**
         * Creates the holder on first bind and caches it in the view's tag, so recycled rows skip
         * the findViewById lookups.
         */
        static ViewHolder getViewHolder(View view) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        final TextView dayTextView;

        final ViewGroup scheduleValueLayout;
        final TextView timeInValueTextView;
        final TextView timeOutValueTextView;
        final TextView lunchStartValueTextView;
        final TextView lunchEndValueTextView;
        final View emptyValueView;

        private ViewHolder(View view) {
            dayTextView = (TextView) view.findViewById(R.id.day_value_text_view);

            scheduleValueLayout = (ViewGroup) view.findViewById(R.id.schedule_value_layout);
            timeInValueTextView = (TextView) view.findViewById(R.id.time_in_value_text_view);
            timeOutValueTextView = (TextView) view.findViewById(R.id.time_out_value_text_view);
            lunchStartValueTextView = (TextView) view.findViewById(R.id.lunch_start_value_text_view);
            lunchEndValueTextView = (TextView) view.findViewById(R.id.lunch_end_value_text_view);
            emptyValueView = view.findViewById(R.id.empty_schedule_value_text_view);
        }
    }

    // region Broadcast receiver

    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any schedule data change reloads the whole week's cursor.
            reloadData();
        }
    };

    // endregion
}
