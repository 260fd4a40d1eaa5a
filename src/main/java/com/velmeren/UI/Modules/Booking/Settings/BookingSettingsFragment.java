/*
 * Offers a form of calendar display settings: department, employee, whether to show only employees
 * working today, and grid scale via a seek bar. Each value is stored through Settings under the
 * keys below and reported to the listener. onCreateView fills the options from the database.
 * onViewCreated then restores the stored values with the listener detached, so restoring neither
 * writes back nor fires events.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Booking settings fragment
 */
public class BookingSettingsFragment extends FormFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Keys under which each setting is persisted and later restored.
     */
    public static final String BOOKING_SHOW_DEPARTMENT = "BOOKING_SHOW_DEPARTMENT";
    public static final String BOOKING_SHOW_EMPLOYEE = "BOOKING_SHOW_EMPLOYEE";
    public static final String BOOKING_CALENDAR_GREED_SCALE = "BOOKING_CALENDAR_GREED_SCALE";
    public static final String BOOKING_SHOW_ONLY_WORKING_EMPLOYEES = "BOOKING_SHOW_ONLY_WORKING_EMPLOYEES";

    /**
     * Default scale value
     */
    public static final int DEFAULT_GRID_SCALE = 50;
    /**
     * Used when no value for the working-today switch has been stored yet.
     */
    public static final boolean DEFAULT_SHOW_ONLY_WORKING_EMPLOYEES = true;

    /**
     * Form items
     */
    private OptionFormItem mDepartmentItem;
    private OptionFormItem mEmployeeItem;
    private SwitchFormItem mShowOnlyWorkingTodayItem;

    private SeekBar mHourHeightSeekBar;

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Event fires when user changes scale
         */
        void onBookingSettingsGridScaleValueChanged(int scale);

        void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups department);

        void onBookingSettingsEmployeeToShowValueChanged(DBEmployee employee);

        void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean showProvidersWorkingTodayOnly);
    }

    @Override
    public EventListener getListener() {
        // The cast assumes whoever registers a listener here implements this EventListener.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_booking_settings, container, false);
        mDepartmentItem = (OptionFormItem) result.findViewById(R.id.departments_item);
        mEmployeeItem = (OptionFormItem) result.findViewById(R.id.employee_item);
        mShowOnlyWorkingTodayItem = (SwitchFormItem) result.findViewById(R.id.show_only_working_today_item);

        mHourHeightSeekBar = (SeekBar) result.findViewById(R.id.hour_height_seek_bar);

        mHourHeightSeekBar.setOnSeekBarChangeListener(this);
        // Progress runs from 0 to 99, and onProgressChanged stores it shifted by one, giving
        // scales 1 to 100.
        mHourHeightSeekBar.setMax(99);

        List<DBBookingGroups> departments = DBBookingGroups.getGroups();
        mDepartmentItem.setOptionsModels(departments);
        // The department row is hidden when there are no booking groups.
        mDepartmentItem.setHidden(departments.isEmpty());

        List<DBEmployee> employees = new ArrayList<>();
        DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        if (currentEmployee != null) {
            // Users who may view all schedules get every sales person; otherwise only the current
            // user is offered, and only if they are a sales person, leaving an empty list for
            // anyone else.
            if (currentEmployee.hasPermission(DBAccessPermissionRules.VIEW_ALL_EMPLOYEES_SCHEDULE)) {
                employees.addAll(DBEmployee.getSalesPersons());
            } else if (currentEmployee.isSalesPerson()) {
                employees.add(currentEmployee);
            }


            mEmployeeItem.setOptionsModels(employees);
        } else {
            // With no current user, the employee options are never set.
            Log.e("BOOKING SETTINGS", "Can't setup providers because current user is not found");
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BookingSettingsFragment.EventListener listener = getListener();
        // Detaching the listener makes onFormItemValueChanged and onProgressChanged return early,
        // so restoring stored values below neither persists them again nor notifies anyone.
        setListener(null);

        DBBookingGroups departmentToShow = Settings.getEntity(BOOKING_SHOW_DEPARTMENT, DBBookingGroups.class);
        DBEmployee employeeToShow = Settings.getEntity(BOOKING_SHOW_EMPLOYEE, DBEmployee.class);
        // Stored values are read and pushed into the form before the listener is reattached.
        boolean showProvidersWorkingTodayOnly = Settings.getBool(BOOKING_SHOW_ONLY_WORKING_EMPLOYEES, DEFAULT_SHOW_ONLY_WORKING_EMPLOYEES);
        mShowOnlyWorkingTodayItem.setValue(showProvidersWorkingTodayOnly);
        mDepartmentItem.setValue(departmentToShow);
        mEmployeeItem.setValue(employeeToShow);
        mHourHeightSeekBar.setProgress(Settings.getInt(BOOKING_CALENDAR_GREED_SCALE, DEFAULT_GRID_SCALE));

        // Reattached only after every restore step, so later changes by the user are saved and
        // reported.
        setListener(listener);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        // With no listener, changes are neither saved nor reported.
        if (getListener() == null)
            return;

        // Each branch saves the new value first and then notifies, so the listener can read the
        // stored setting back.
        if (item == mShowOnlyWorkingTodayItem) {
            Settings.putBool(BOOKING_SHOW_ONLY_WORKING_EMPLOYEES, (Boolean) value);

            getListener().onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(
                    mShowOnlyWorkingTodayItem.getValue());
        }
        if (item == mDepartmentItem) {
            DBBookingGroups departmentToShow = (DBBookingGroups) mDepartmentItem.getValue();
            Settings.putEntity(BOOKING_SHOW_DEPARTMENT, departmentToShow);

            getListener().onBookingSettingsDepartmentToShowValueChanged(departmentToShow);
        }
        if (item == mEmployeeItem) {
            DBEmployee employeeToShow = (DBEmployee) mEmployeeItem.getValue();
            Settings.putEntity(BOOKING_SHOW_EMPLOYEE, employeeToShow);

            getListener().onBookingSettingsEmployeeToShowValueChanged(employeeToShow);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && getListener() != null) {
            // Shifts the zero-based progress by one: progress 49 is stored and reported as scale
            // 50.
            int val = progress + 1;
            Settings.putInt(BOOKING_CALENDAR_GREED_SCALE, val);
            getListener().onBookingSettingsGridScaleValueChanged(val);
        }
    }

    /**
     * Required by the listener interface; nothing happens on touch start or stop, since values are
     * saved on each progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
