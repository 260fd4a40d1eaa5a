/*
 * Shows a time clock screen where the selected employee clocks in, clocks out, starts a break or
 * ends one, with a round clock button whose color, icon and label follow the employee's status.
 * setEmployee and reloadData redraw the view and start a sync that uploads and then downloads time
 * clock records. invalidateView redraws again when that sync stops or when employee, department or
 * time clock data-change broadcasts arrive. A tap checks permission, department choice and
 * settings, then asks for a PIN, and clockInOutCurrentModel picks clock-in, clock-out, a cash tips
 * popup or a break popup from the status seen before the PIN. The mClockControlEnabled flag is
 * shared by the tap path and the PIN callbacks, and while resumed a handler reloads every fifteen
 * minutes.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.UI.Modules.TimeClock.Popups.BreakEndsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.CashTipsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.EndBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.ShiftNotStartedPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartedBreakPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the break popup listener interfaces so the StartBreak and EndBreak popups call
 * straight back into this fragment to finish the action.
 */
public class TimeClockInOutFragment extends ICFragment
        implements TimeClockSubPage, StartBreakPopupFragment.EventListener, EndBreakPopupFragment.EventListener
{
    /**
     * 15 × 60 × 1000 = 900000 ms, so the automatic reload runs every fifteen minutes while the
     * fragment is resumed.
     */
    private static final int AUTOREFRESH_INTERVAL = 15 * 60 * 1000;

    /**
     * Called through notifyListenerOnCompletion after a clock-in, clock-out or break change is
     * saved, and only when a listener is set.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onClockInOutFinished();
    }

    private DBEmployee mEmployee;
    private MaterialGlyphView mClockButtonIcon;
    private Button mClockButton;
    private RelativeLayout mClockInnerLayout;
    private RelativeLayout mClockOuterLayout;
    private OptionFormItem mDepartmentOptionsFormItem;
    private TextView mCurrentDateTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Goes false when a PIN dialog opens and back to true on success, failure or cancel, so taps
     * made while a dialog is pending return early.
     */
    private boolean mClockControlEnabled = true;

    public DBEmployee getEmployee() { return mEmployee; }

    @Override
    public void setEmployee(DBEmployee employee) {
        // A reference comparison: setting the same instance again only redraws, while a different
        // employee, including null, also starts a sync.
        boolean employeeChanged = mEmployee != employee;
        mEmployee = employee;
        invalidateView();
        if (employeeChanged) {
            syncTimeClockData();
        }
    }

    /**
     * Replaced with a new instance rather than reused after an abort; postIntent compares itself
     * with this field so events from a replaced manager are ignored.
     */
    private TimeClockSyncManager mTimeClockSyncManager = new TimeClockSyncManager();

    @Override
    public void reloadData() {
        invalidateView();
        syncTimeClockData();
    }

    private void syncTimeClockData() {
        // A running sync is aborted and the manager replaced, so the old one's late SYNC_DID_STOP
        // no longer triggers a redraw.
        if (!mTimeClockSyncManager.isIdle()) {
            mTimeClockSyncManager.abort();
            mTimeClockSyncManager = new TimeClockSyncManager();
        }

        DBEmployee employee = getEmployee();
        if (employee != null) {
            // The refresh layout is null until onCreateView runs, which can be after setEmployee
            // is first called.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            mTimeClockSyncManager.syncTimeClockData();
        }
    }

    private class TimeClockSyncManager extends ICSyncManager {
        @Override
        protected void postIntent(Intent intent) {
            // Only the current, non-aborted manager reacts, and only to SYNC_DID_STOP; the redraw
            // is posted to the main looper because it touches views.
            if (!isAborted() && this == mTimeClockSyncManager) {
                String action = intent.getAction();
                if (action != null && action.equals(SyncManager.SYNC_DID_STOP)) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            invalidateView();
                        }
                    });
                }
            }
        }

        /**
         * Upload comes before download in the scenario, so local clock records are sent to the
         * server before the first page of records is fetched back.
         */
        void syncTimeClockData() {
            ICSyncScenario scenario = new ICSyncScenario();

            Map<String, Object> params = new HashMap<>();
            params.put("page", 0);

            scenario.addTask(new StandardPutTask("employee/timeclocks", DBTimeClock.class));
            scenario.addTask(new StandardGetTask("employee/timeclocks", params, DBTimeClock.class));

            addSyncScenario(scenario);
        }
    }

    @Override
    public EventListener getListener() { return (EventListener) super.getListener(); }

    /**
     * Passed as both the failure and the cancel callback of the PIN dialog; it only lets the clock
     * be tapped again and performs no clock action.
     */
    private Runnable mOnAuthorizationUnsuccessful = new Runnable() {
        @Override
        public void run() {
            mClockControlEnabled = true;
        }
    };

    private Handler mAutoRefreshHandler = new Handler();

    /**
     * Reposts itself after each reload, which gives a repeating cycle until setAutoRefresh(false)
     * removes the callback.
     */
    Runnable mAutoRefreshRunnable = new Runnable() {
        public void run() {
            reloadData();
            mAutoRefreshHandler.postDelayed(this, AUTOREFRESH_INTERVAL);
        }
    };

    private boolean mAutoRefresh;

    /**
     * Does nothing when the value is unchanged; otherwise pending runs are removed before any new
     * post, so at most one reload is ever queued.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (mAutoRefresh != autoRefresh) {
            mAutoRefreshHandler.removeCallbacks(mAutoRefreshRunnable);
            if (autoRefresh) {
                mAutoRefreshHandler.postDelayed(mAutoRefreshRunnable, AUTOREFRESH_INTERVAL);
            }
            mAutoRefresh = autoRefresh;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setAutoRefresh(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the spinner, because a sync left running has no visible end while paused, and
        // stops automatic reloads until onResume.
        mSwipeRefreshLayout.setRefreshing(false);
        setAutoRefresh(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock_in_out, container, false);

        mClockOuterLayout = view.findViewById(R.id.clockOuterLayout);
        mClockInnerLayout = view.findViewById(R.id.clockInnerLayout);
        mClockButtonIcon = view.findViewById(R.id.clockButtonIcon);
        mClockButton = view.findViewById(R.id.clockButton);
        mDepartmentOptionsFormItem = view.findViewById(R.id.timeClockDepartmentOptionsFormItem);
        mCurrentDateTextView = view.findViewById(R.id.dateTitleTextView);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncTimeClockData();
            }
        });

        TextClock textClockHour = view.findViewById(R.id.textClockHour);
        // The time shows hours, minutes and seconds in a 12-hour pattern, and the 24-hour format
        // is set to null rather than to a separate pattern.
        textClockHour.setFormat12Hour("hh : mm : ss");
        textClockHour.setFormat24Hour(null);

        // A second TextClock shows only the AM/PM marker beside the time.
        TextClock textClockDayNoon = view.findViewById(R.id.textClockDayNoon);
        textClockDayNoon.setFormat12Hour("a");
        textClockDayNoon.setFormat24Hour(null);

        // One listener is shared by the outer ring, the icon and the button; without an employee
        // or without the clock-in/out permission it only shows an error toast.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEmployee != null && mEmployee.hasPermission(DBAccessPermissionRules.ALLOW_CLOCK_IN_OUT_ON_REGISTER)) {
                    authorizeAndClockInOut();
                } else {
                    ICAlertDialog.toastError(R.string.clock_in_out_denied);
                }
            }
        };

        mClockOuterLayout.setOnClickListener(clickListener);
        mClockButtonIcon.setOnClickListener(clickListener);
        mClockButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Any change to employees, time clock departments or time clock records redraws the
        // screen, since status, departments and permission all come from them.
        BroadcastManager.observeBroadcasts(observe, mModuleDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClockDepartment.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClock.class));
    }

    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Returns before views exist; every call recomputes the whole screen from the current
     * employee, so it can be called any number of times.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // The spinner is cleared first and set again below from the real sync state, so it stays
        // on only while this fragment's sync is running.
        mSwipeRefreshLayout.setRefreshing(false);

        DBEmployee employee = getEmployee();

        boolean hasEmployee = employee != null;
        boolean clockedIn = hasEmployee && employee.isClockedIn();
        boolean canClock = hasEmployee && employee.hasPermission(DBAccessPermissionRules.ALLOW_CLOCK_IN_OUT_ON_REGISTER);

        int clockButtonTextRes = clockedIn ? R.string.clock_out : R.string.clock_in;
        // Gray when clocking is not allowed, the accent color when clocked in, and the
        // complete-status color when clocked out.
        int colorLayoutBackground = getResources().getColor(getClockLayoutBackgroundColorRes(canClock, clockedIn));

        mClockButtonIcon.setText(clockedIn ? R.string.ic_event_busy : R.string.ic_event_available);
        mClockButton.setText(clockButtonTextRes);
        mClockButton.setEnabled(canClock);

        // Density is truncated to an integer before the stroke width is scaled, e.g. a 2 px
        // dimension at density 2.625 gives 2 × 2 = 4 px.
        int densityValue = (int) getResources().getDisplayMetrics().density;
        int radioButtonStrokePixels = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);

        // The inner layout background must be a GradientDrawable; the SRC color filter replaces
        // its fill and the stroke gets the same color.
        GradientDrawable clockInnerLayoutBackground = (GradientDrawable) mClockInnerLayout.getBackground();
        clockInnerLayoutBackground.setColorFilter(colorLayoutBackground, PorterDuff.Mode.SRC);
        clockInnerLayoutBackground.setStroke(radioButtonStrokePixels * densityValue, colorLayoutBackground);

        // Today's date is reformatted on every redraw, so the date label updates when a reload
        // happens after midnight.
        String dateString = LocalizationManager.formatDate(new Date(), 22);
        mCurrentDateTextView.setText(dateString);

        // The department picker appears only before clock-in and only for an employee with
        // departments; departments without a name are left out of the options.
        if (hasEmployee && hasEmployeeDepartments(employee) && !clockedIn) {
            List<DBTimeClockDepartment> departments = new ArrayList<>();
            for (DBTimeClockDepartment department : employee.getDepartments()) {
                if (department.name == null) {
                    continue;
                }
                departments.add(department);
            }
            mDepartmentOptionsFormItem.setOptionsModels(departments);
            mDepartmentOptionsFormItem.setVisibility(View.VISIBLE);

            // A single remaining option is preselected, e.g. two departments with one unnamed
            // leave one option that is already chosen.
            if (departments.size() == 1) {
                mDepartmentOptionsFormItem.setValue(departments.get(0));
            }
        } else {
            // Options are cleared and the picker hidden whenever clock-in is not the next action
            // or no departments apply.
            mDepartmentOptionsFormItem.setOptionsModels(null);
            mDepartmentOptionsFormItem.setVisibility(View.GONE);
        }

        boolean isSyncInProgress = mTimeClockSyncManager.getState() == SyncManager.State.IN_PROGRESS;
        mSwipeRefreshLayout.setRefreshing(isSyncInProgress);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an employee is set.
        mClockButton.setVisibility(hasEmployee ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Checks run in order: input validation, settings, then the re-entrancy flag, which is set
     * false only after the first two pass so their early returns never leave the clock locked.
     */
    public void authorizeAndClockInOut() {
        if (!validateInputFields()) {
            return;
        }

        final DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        if (timeClockSettings == null) {
            ICAlertDialog.error(R.string.time_clock_no_settings_error);
            return;
        }

        if (!mClockControlEnabled) {
            return;
        }

        mClockControlEnabled = false;

        final DBEmployee employee = getEmployee();
        // The status is captured before the PIN dialog so clockInOutCurrentModel can detect a
        // change that happened while the dialog was open.
        final DBEmployee.TimeClockStatus currentTimeClockStatus = employee.getTimeClockStatus();
        // On success the action runs, the control is re-enabled and a sync pushes the new record
        // to the server.
        PincodeDialog.authorizeAsEmployee(employee, R.string.please_authorize, new Runnable() {
            @Override
            public void run() {
                clockInOutCurrentModel(timeClockSettings, currentTimeClockStatus);
                mClockControlEnabled = true;
                syncTimeClockData();
            }
        }, mOnAuthorizationUnsuccessful, mOnAuthorizationUnsuccessful);
    }

    /**
     * Fails only when there is no employee, or when the employee has no open record, has
     * departments and none is selected in the picker.
     */
    private boolean validateInputFields() {
        DBEmployee employee = getEmployee();

        if (employee == null) {
            return false;
        }

        DBTimeClockDepartment selectedDepartment = (DBTimeClockDepartment) mDepartmentOptionsFormItem.getValue();

        List<DBTimeClockDepartment> departments = employee.getDepartments();

        DBTimeClock timeClock = getCurrentModel();
        boolean isAlreadyClockIn = timeClock != null && timeClock.isOpened();
        boolean hasDepartments = departments != null && !departments.isEmpty();

        if (!isAlreadyClockIn && selectedDepartment == null && hasDepartments) {
            mDepartmentOptionsFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.please_select_department);
            return false;
        }

        return true;
    }

    private DBTimeClock getCurrentModel() {
        DBEmployee employee = getEmployee();
        return employee != null ? employee.getCurrentTimeClock() : null;
    }

    /**
     * Branches on the status taken before authorization, not on a fresh read, after confirming the
     * two still match.
     */
    private void clockInOutCurrentModel(final DBTimeClockSettings timeClockSettings,
                                        DBEmployee.TimeClockStatus statusBeforeAuth)
    {
        DBEmployee employee = getEmployee();
        final DBTimeClock timeClock = getCurrentModel();

        LogManager.log("Current time clock model: %s", timeClock);

        // If the status changed while the PIN dialog was open, nothing is done and an error is
        // shown rather than acting on stale state.
        if (statusBeforeAuth != employee.getTimeClockStatus()) {
            ICAlertDialog.error(R.string.time_clock_status_changed_error);
            return;
        }

        // While clocked in, the first matching case wins: break types lead to the start-break
        // popup, occupied tables block clock-out, required cash tips lead to the tips popup,
        // otherwise clock-out happens at once.
        if (timeClock != null && statusBeforeAuth == DBEmployee.TimeClockStatus.ClockedIn) {
            // Non-deleted time clock departments of type 2 are the break choices offered by the
            // start-break popup.
            List<DBTimeClockDepartment> breaks = new Select()
                    .from(DBTimeClockDepartment.class)
                    .where("isDeleted = 0")
                    .and("type = ?", 2)
                    .execute();

            if (breaks != null && !breaks.isEmpty()) {
                showStartBreakPopup(timeClock, breaks);
            } else if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant
                    && new Select().from(DBRestaurantObject.class)
                        .where("DBRestaurantObject.isDeleted = 0")
                        .and("IFNULL(DBRestaurantObject.orderId, DBRestaurantObject.orderMobileId) IS NOT NULL")
                        .and("status != ?", DBRestaurantObject.Status.Available)
                        .innerJoin(DBOrder.class).on("DBOrder.mobileId = DBRestaurantObject.orderMobileId")
                        .and("DBOrder.isDeleted = 0")
                        .and("DBOrder.assignedSalesPersonId = ?", employee.id).exists()) {
                // Blocking rows are non-deleted restaurant objects that hold an order, are not
                // Available, and whose non-deleted order is assigned to this employee.
                ICAlertDialog.warning(R.string.cant_clockout_with_assigned_tables);
            } else if (DBTipSettings.currentTipSettings().requireCashTipReporting) {
                showCashTipsPopup(timeClock);
            } else {
                // Clocks out directly because no break, table or cash tips step applies.
                clockOut();
                notifyListenerOnCompletion();
            }
        } else if (statusBeforeAuth == DBEmployee.TimeClockStatus.OnBreak) {
            // With break duration enforced and the break not yet over, only the break-ends popup
            // is shown, and it has no listener here; otherwise the end-break popup calls
            // onBreakEnded.
            if (timeClockSettings.shouldEnforceBreakDuration(employee) && timeClock != null && !timeClock.isEndedNow()) {
                showBreakEndsPopup(timeClock);
            } else {
                showEndBreakPopup(timeClock);
            }
        } else {
            // All remaining statuses lead to clock-in, which applies its own settings and schedule
            // checks.
            tryClockIn(timeClockSettings);
        }
    }

    /**
     * Cancelable, and clock-out only happens in onCashTipsDeclared, so dismissing the popup leaves
     * the employee clocked in.
     */
    private void showCashTipsPopup(DBTimeClock timeClock) {
        CashTipsPopupFragment popupFragment = new CashTipsPopupFragment();
        popupFragment.setTimeClock(timeClock);
        popupFragment.setCancelable(true);
        popupFragment.setEventListener(new CashTipsPopupFragment.EventListener() {
            @Override
            public void onCashTipsDeclared(CashTipsPopupFragment fragment) {
                fragment.dismiss();
                clockOut();
                notifyListenerOnCompletion();
            }
        });
        popupFragment.show(getChildFragmentManager(), "CashTips");
    }

    private void tryClockIn(DBTimeClockSettings timeClockSettings) {
        DBEmployee employee = getEmployee();

        if (employee == null) {
            return;
        }

        if (timeClockSettings == null) {
            ICAlertDialog.error(R.string.time_clock_no_settings_error);
            return;
        }

        // A failed shift check has already shown its popup, so clock-in simply stops here.
        if (!checkSchedule(timeClockSettings, employee)) {
            return;
        }

        DBTimeClockDepartment selectedDepartment = (DBTimeClockDepartment) mDepartmentOptionsFormItem.getValue();

        // A null id is passed when no department is selected, which validateInputFields allows
        // only when the employee has no departments or is already clocked in.
        clockIn(selectedDepartment == null ? null : selectedDepartment.id);

        notifyListenerOnCompletion();
    }

    /**
     * Returns true when the shift check is off; otherwise finds the earliest non-deleted schedule
     * for this company and employee that starts before the end of today and has not yet ended.
     */
    private boolean checkSchedule(DBTimeClockSettings timeClockSettings, DBEmployee employee) {
        if (!Boolean.TRUE.equals(timeClockSettings.enableShiftCheckOnClockIn)) {
            return true;
        }

        boolean scheduleIsValid = false;
        long currentMillis = System.currentTimeMillis();
        long endOfTodayMillis = DateUtil.endOfDay().getTime();

        DBEmployeeSchedule earliestSchedule = new Select()
                .from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("employeeId = ?", employee.id)
                .and("start < ?", endOfTodayMillis)
                .and("end > ?", currentMillis)
                .orderBy("start ASC")
                .executeSingle();

        if (earliestSchedule != null) {
            // A schedule with no start time counts as already started.
            long millisUntilStart = earliestSchedule.start == null ? 0 : earliestSchedule.start.getTime() - currentMillis;

            if (millisUntilStart <= 0) {
                scheduleIsValid = true;
            } else {
                scheduleIsValid = timeClockSettings.allowedMinutesClockInBeforeShiftStarts == null;

                // Integer division rounds down, e.g. 15 minutes 59 seconds until start gives 15.
                int minutesUntilStart = (int) (millisUntilStart / 60000);

                // A null limit is already true here, so the || never unboxes the null; e.g. a
                // shift 20 minutes away passes with a limit of 30 and fails with 15.
                scheduleIsValid = scheduleIsValid || minutesUntilStart <= timeClockSettings.allowedMinutesClockInBeforeShiftStarts;
            }
        }

        // Also reached when no schedule matched, in which case the popup is given a null schedule.
        if (!scheduleIsValid) {
            ShiftNotStartedPopupFragment popupFragment = new ShiftNotStartedPopupFragment();
            popupFragment.setEarliestSchedule(earliestSchedule);
            popupFragment.show(getChildFragmentManager(), "ShiftNotStarted");
        }

        return scheduleIsValid;
    }

    private void showBreakEndsPopup(DBTimeClock timeClockBreak) {
        BreakEndsPopupFragment popupFragment = new BreakEndsPopupFragment();
        popupFragment.setBreakTimeClock(timeClockBreak);
        popupFragment.show(getChildFragmentManager(), "BreakEnds");
    }

    private void showEndBreakPopup(DBTimeClock timeClockBreak) {
        EndBreakPopupFragment popupFragment = new EndBreakPopupFragment();
        popupFragment.setBreakTimeClock(timeClockBreak);
        popupFragment.setEventListener(this);
        popupFragment.show(getChildFragmentManager(), "EndBreak");
    }

    private void showStartBreakPopup(DBTimeClock currentTimeClock, List<DBTimeClockDepartment> breaks) {
        StartBreakPopupFragment popupFragment = new StartBreakPopupFragment();
        popupFragment.setBreaks(breaks);
        // Time worked so far is now minus the record's start, e.g. clocked in two hours ago gives
        // 7200000 ms.
        popupFragment.setWorkedDuration(System.currentTimeMillis() - currentTimeClock.timeIn.getTime());
        popupFragment.setEventListener(this);
        popupFragment.show(getChildFragmentManager(), "StartBreak");
    }

    private void showBreakStartedPopup(DBTimeClock timeClockBreak) {
        StartedBreakPopupFragment popupFragment = new StartedBreakPopupFragment();
        popupFragment.setStartedBreak(timeClockBreak);
        popupFragment.show(getChildFragmentManager(), "StartedBreak");
    }

    // Start break popup listener
    @Override
    public void onEndShiftClick(StartBreakPopupFragment fragment) {
        // Ending the shift from the break popup is a plain clock-out without the table or cash
        // tips checks.
        clockOut();
        fragment.dismiss();
        notifyListenerOnCompletion();
    }

    @Override
    public void onBreakTaken(StartBreakPopupFragment fragment, DBTimeClockDepartment breakType) {
        // The work record is closed first because clockIn returns null while the employee still
        // counts as clocked in; the break is then a new record under the break type's id.
        clockOut();
        fragment.dismiss();

        DBTimeClock brakeTimeClock = clockIn(breakType.id);

        showBreakStartedPopup(brakeTimeClock);

        notifyListenerOnCompletion();
    }

    // End break popup listener
    @Override
    public void onBreakEnded(EndBreakPopupFragment fragment) {
        // Closes the break record, then goes through tryClockIn with fresh settings, so the
        // schedule check and picker selection apply to the return from the break.
        DBTimeClock timeClockBreak = fragment.getBreakTimeClock();

        timeClockBreak.clockOut();
        timeClockBreak.saveWithoutRelations();

        notifyListenerOnCompletion();
        fragment.dismiss();
        tryClockIn(DBTimeClockSettings.currentTimeClockSettings());
    }

    /**
     * Does nothing unless the current record is open; the record is saved before signOutIfNeeded
     * runs.
     */
    private void clockOut() {
        // Before clock out
        DBTimeClock timeClock = getCurrentModel();

        if (timeClock == null || !timeClock.isOpened()) {
            return;
        }

        timeClock.clockOut();
        timeClock.saveWithoutRelations();
        ICAlertDialog.toastMessage(R.string.you_are_clocked_out);
        // After clock out
        timeClock.signOutIfNeeded();
    }

    /**
     * Returns null when there is no employee or the employee is already clocked in; otherwise it
     * creates, saves and returns a new open record.
     */
    private DBTimeClock clockIn(Integer departmentId) {
        DBEmployee employee = getEmployee();

        if (employee == null || employee.isClockedIn()) {
            return null;
        }

        DBTimeClock timeClock = new DBTimeClock();
        timeClock.clockIn(employee.id, departmentId);
        timeClock.saveWithoutRelations();
        ICAlertDialog.toastMessage(R.string.you_are_clocked_in);

        return timeClock;
    }

    /**
     * Treats both a null list and an empty list as having no departments.
     */
    boolean hasEmployeeDepartments(DBEmployee employee) {
        if (employee == null) return false;

        List<DBTimeClockDepartment> departments = employee.getDepartments();
        return departments != null && !departments.isEmpty();
    }

    /**
     * Does nothing when no listener is attached.
     */
    private void notifyListenerOnCompletion() {
        if (getListener() == null) {
            return;
        }

        getListener().onClockInOutFinished();
    }

    @Override
    public ICFragment getFragment() {
        return this;
    }

    /**
     * Permission takes precedence over status, so an employee without permission always gets the
     * disabled color.
     */
    private int getClockLayoutBackgroundColorRes(boolean canClock, boolean clockedIn) {
        if (!canClock) {
            return R.color.ic_theme_disabled_color;
        }

        return clockedIn ? R.color.ic_theme_accent_color : R.color.order_status_complete;
    }
}
