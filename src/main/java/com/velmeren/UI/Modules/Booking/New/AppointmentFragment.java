/*
 * Drives the form for creating or editing one appointment. It loads a booking into form items and
 * marks each provider by whether that provider's schedule for the chosen day covers the slot. It
 * writes the form back as bookings, plus an optional trailing "last part" for process and finish
 * time, a customer note, a walk-in link and add-on records. For a standing appointment, validation
 * and saving both repeat from the start by a fixed number of days until the end of the chosen end
 * date. Form edits reach onFormItemValueChanged, which refreshes schedules, service times, prices
 * and customer alerts. Model and note broadcasts reload the option lists or the customer info.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.CustomerAttributes;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.Syncronization.Specific.AppointmentStatisticGetTask;
import com.velmeren.UI.Modules.Booking.AddonAttributesFragment;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;

import com.velmeren.UI.Modules.Booking.BookingCalendarFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
public class AppointmentFragment extends BaseNewBookingFragment implements AddonAttributesFragment.AddonListener,
        AddOnPickerItem.ShowDetailsForItemListener, ServicePickerItem.ShowNumpadListener {

    /**
     * Keys into mAccumulatedCustomerAlerts. Note alerts and expiring-date alerts each own one
     * slot, so a new message from one source replaces only that source's earlier text.
     */
    private static final String ALERTS_SOURCE_NOTES = "ALERTS_SOURCE_NOTES";
    private static final String ALERTS_SOURCE_DATES = "ALERTS_SOURCE_DATES";

    /**
     * Months of history asked of the statistic task. The same value is also passed as the last
     * format argument of the summary text.
     */
    private static final int PERIOD_IN_MONTS = 6;

    /**
     * Cached root view. onCreateView returns it unchanged on later calls, so the form items,
     * validators and click listeners are wired only once per fragment instance.
     */
    private View view;

    private OptionFormItem mRetentionTypeItem;
    private DateFormItem mDateItem;
    private DateFormItem mTimeItem;
    private OptionFormItem mServiceProviderItem;
    private ServicePickerItem mServiceItem;
    private ViewGroup mAddonContainer;
    private Button mAddAddonButton;
    private OptionFormItem mResourceItem;
    private StepperNumberInputFromItem mServiceTimeItem;
    private StepperNumberInputFromItem mProcessTimeItem;
    private StepperNumberInputFromItem mFinishTimeItem;
    private TextInputFormItem mNotesItem;
    private CustomerPickerItem mCustomerPickerItem;
    private SwitchFormItem mChargeDepositSwitchItem;
    private SwitchFormItem mStandingAppointmentSwitchItem;
    private OptionFormItem mStandingAppointmentDaysItem;
    private NumberInputFormItem mStandingAppointmentNumberOfDaysItem;
    private DateFormItem mStandingAppointmentEndDateItem;

    private Button mBookMoreButton;
    private Button mCustomerDetailsButton;
    private View mAlertsProgress;
    private TextView mCustomerAlertsTextView;
    private TextView mApptStatisticTextView;
    /**
     * Holds at most one running statistic request. requestAppointmentStatistic stops the previous
     * one before starting a new one.
     */
    private AppointmentStatisticGetTask mAppointmentStatisticGetTask = null;

    private boolean mShowBookMore = true;

    /**
     * Alert text per source, joined in key order for display. It is cleared whenever a different
     * customer is picked.
     */
    private final Map<String, String> mAccumulatedCustomerAlerts = new ArrayMap<>();
    /**
     * Wrappers shown in the provider picker. setup rebuilds the list. setupServiceProviderItem
     * only flips the working flags in place, so the selected wrapper object stays the same.
     */
    private final List<ScheduleEmployee> mScheduleEmployees = new ArrayList<>();
    /**
     * Schedules of the selected day, read by isEmployeeAvailable. They are reloaded in setup and
     * whenever the date item changes.
     */
    private List<DBEmployeeSchedule> mEmployeeSchedules = new ArrayList<>();

    /**
     * Price of the main service, possibly overridden through the numpad. It may be null, which
     * calculateTotalPrice treats as 0; add-on prices are added on top there.
     */
    private Double mAppointmentPrice;

    private final BroadcastReceiver mNotesChangesReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // A change to any customer note redraws the customer block, so alerts from notes are
            // refreshed.
            invalidateCustomerInfo();
        }
    };

    private final BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retention types, employees or resources changed, so the option lists are rebuilt.
            // setup does nothing while the view is not yet inflated.
            setup();
        }
    };

    @Override
    public Date getSelectedStartDate() {
        // Null only before the date and time items exist. After that the combined value comes from
        // getDateAndTime, which falls back to DateUtil.now() when either item is empty.
        if (mDateItem != null && mTimeItem != null)
            return getDateAndTime();

        return null;
    }

    public boolean shouldShowBookMore() {
        return mShowBookMore;
    }

    public void setShowBookMore(boolean showBookMore) {
        // The button's visibility is recomputed at once, not on the next resume.
        mShowBookMore = showBookMore;
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Both receivers are registered or removed by the same observe flag, so they follow the
        // base class's lifecycle together.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe,
                mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBBookingRetentionType.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBBookingResources.class));

        BroadcastManager.observeBroadcasts(observe,
                mNotesChangesReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call returns the view already built, keeping the form state the user entered.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_appointment, container, false);

        // The form is handed over before setup and modelToForm run, because both paths reach
        // getForm().
        setForm((Form) view.findViewById(R.id.form));

        mRetentionTypeItem = view.findViewById(R.id.retention_type_item);
        mDateItem = view.findViewById(R.id.date_item);
        mTimeItem = view.findViewById(R.id.time_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mServiceItem = view.findViewById(R.id.service_item);
        mAddonContainer = view.findViewById(R.id.addon_container);
        mAddAddonButton = view.findViewById(R.id.add_addon);
        mResourceItem = view.findViewById(R.id.resource_item);
        mServiceTimeItem = view.findViewById(R.id.service_time_item);
        mProcessTimeItem = view.findViewById(R.id.process_time_item);
        mFinishTimeItem = view.findViewById(R.id.finish_time_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = view.findViewById(R.id.customer_picker_item);
        mChargeDepositSwitchItem = view.findViewById(R.id.charge_deposit_switch_item);
        mStandingAppointmentSwitchItem = view.findViewById(R.id.standing_appointment_switch_item);
        mStandingAppointmentDaysItem = view.findViewById(R.id.standing_appointment_days_item);
        mStandingAppointmentNumberOfDaysItem = view.findViewById(R.id.standing_appointment_number_of_days_item);
        mStandingAppointmentEndDateItem = view.findViewById(R.id.standing_appointment_end_date_item);

        mBookMoreButton = view.findViewById(R.id.book_more_button);
        mCustomerDetailsButton = view.findViewById(R.id.show_customer_details_button);
        mAlertsProgress = view.findViewById(R.id.alerts_progress);
        mCustomerAlertsTextView = view.findViewById(R.id.customer_alerts_text_view);
        mApptStatisticTextView = view.findViewById(R.id.apptStat_text_view);

        mAddAddonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAddon();
            }
        });

        mBookMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerAboutBookMore();
            }
        });

        // The same fragment manager is given to the stepper, number and service items so they can
        // open their own dialogs.
        FragmentManager fragmentManager = getFragmentManager();
        mStandingAppointmentNumberOfDaysItem.setFragmentManager(fragmentManager);
        mServiceTimeItem.setFragmentManager(fragmentManager);
        mProcessTimeItem.setFragmentManager(fragmentManager);
        mFinishTimeItem.setFragmentManager(fragmentManager);
        mServiceItem.setFragmentManager(fragmentManager);

        // Each time stepper starts at 5 minutes. The validators below accept 5 to 720 minutes,
        // that is up to 12 hours.
        mServiceTimeItem.setMinValue(5);
        mProcessTimeItem.setMinValue(5);
        mFinishTimeItem.setMinValue(5);

        mRetentionTypeItem.addValidator(new NonEmptyObjectValidator());
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.setNavigationFragment(getNavigationFragment());
        mServiceItem.setShowNumpadListener(this);

        mServiceTimeItem.addValidator(new NumberValidator(5, 720));
        mProcessTimeItem.addValidator(new NumberValidator(5, 720));
        mFinishTimeItem.addValidator(new NumberValidator(5, 720));

        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());

        mStandingAppointmentDaysItem.addValidator(new NonEmptyObjectValidator());
        // A repeat in days mode must be between 1 and 100 days.
        mStandingAppointmentNumberOfDaysItem.addValidator(new NumberValidator(1, 100));

        // The add-on list stays hidden until addAddon inserts the first row.
        mAddonContainer.setVisibility(View.GONE);

        // setup must run before modelToForm. modelToForm picks the provider by scanning
        // mScheduleEmployees, which setup fills; in the other order no provider would be selected.
        setup();
        modelToForm();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dividers are set once the activity exists, then visibility is evaluated for the loaded
        // booking.
        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        invalidateView();
    }

    @Override
    protected void notifyListenerAboutCancel() {
        super.notifyListenerAboutCancel();
        // Leaving the form also stops the shared customer-notes sync manager.
        CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
    }

    /**
     * Rebuilds every option list from the database. Each provider's working flag is computed
     * against the current start and getServiceEndTime. Early broadcasts that arrive before
     * inflation are ignored by the view check.
     */
    private void setup() {
        if (view == null)
            return;

        mRetentionTypeItem.setOptionsModels(DBBookingRetentionType.retentionTypes());
        mStandingAppointmentDaysItem.setOptionsModels(StandingInterval.getIntervals());
        mResourceItem.setOptionsModels(DBBookingResources.getResources());

        mTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());

        // When the date or time item holds no value yet, getDateAndTime falls back to now, so the
        // schedules are those of the current day.
        mEmployeeSchedules = DBEmployeeSchedule.schedulesForDay(getDateAndTime());

        mScheduleEmployees.clear();
        for (DBEmployee employee : DBEmployee.getSalesPersonsWithServices()) {
            boolean isWorking = isEmployeeAvailable(employee, getDateAndTime(), getServiceEndTime());
            mScheduleEmployees.add(new ScheduleEmployee(employee, isWorking));
        }

        mServiceProviderItem.setOptionsModels(mScheduleEmployees);
    }

    /**
     * Recomputes only the working flags for the current date, time and duration. The adapter is
     * then notified so each label's not-scheduled suffix is redrawn.
     */
    private void setupServiceProviderItem() {
        for (ScheduleEmployee scheduleEmployee : mScheduleEmployees) {
            boolean isWorking = isEmployeeAvailable(scheduleEmployee.getEmployee(), getDateAndTime(), getServiceEndTime());
            scheduleEmployee.setWorking(isWorking);
        }

        BaseAdapter adapter = (BaseAdapter) mServiceProviderItem.getSpinner().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null when no provider is selected.
     */
    private DBEmployee getSelectedServiceProvider() {
        ScheduleEmployee employee = (ScheduleEmployee) mServiceProviderItem.getValue();
        return employee == null ? null : employee.getEmployee();
    }

    /**
     * Recomputes which items are visible from the current selections, then redraws customer info
     * and the service pickers. For example, editing a saved booking (non-null id) hides the
     * standing switch and every standing field, even if the switch is on.
     */
    private void invalidateView() {
        if (view == null)
            return;

        // A null result (no service, no provider, or a provider who does not offer the service)
        // hides the service time and extended time items.
        DBEmployeeService employeeService = DBEmployeeService.findBy(mServiceItem.getValue(), getSelectedServiceProvider());
        StandingInterval standingInterval = (StandingInterval) mStandingAppointmentDaysItem.getValue();
        boolean isStandingAppointment = mStandingAppointmentSwitchItem.getValue();
        boolean isNewAppointment = true;
        if (getBooking() != null && getBooking().getId() != null) {
            isNewAppointment = false;
        }
        boolean showStandingAppointment = isNewAppointment && isStandingAppointment;
        boolean showExtendedTime = employeeService != null && employeeService.hasExtendedTime();
        boolean showNumberOfDays = showStandingAppointment && standingInterval != null && standingInterval.isInDaysMode();

        mStandingAppointmentSwitchItem.setHidden(!isNewAppointment);
        mStandingAppointmentDaysItem.setHidden(!showStandingAppointment);
        mStandingAppointmentNumberOfDaysItem.setHidden(!showStandingAppointment);
        mStandingAppointmentEndDateItem.setHidden(!showStandingAppointment);
        // This second call decides the item's visibility: the number-of-days field shows only in
        // standing mode with the days option selected.
        mStandingAppointmentNumberOfDaysItem.setHidden(!showNumberOfDays);

        mServiceTimeItem.setHidden(employeeService == null);
        mProcessTimeItem.setHidden(!showExtendedTime);
        mFinishTimeItem.setHidden(!showExtendedTime);

        // The resource row is hidden when the company has no resources.
        mResourceItem.setHidden(mResourceItem.getOptionModels().isEmpty());

        mBookMoreButton.setVisibility(shouldShowBookMore() ? View.VISIBLE : View.GONE);

        // Calls invalidateCustomerInfo, which starts a fresh statistic request, so every call of
        // this method restarts that request.
        invalidateCustomerInfo();

        mCustomerPickerItem.invalidate();
        // Passes the current, possibly overridden, price to the service picker so its label shows
        // it.
        mServiceItem.setNewEmployeeServicePrice(mAppointmentPrice);
        mServiceItem.invalidate();

        for (final ServicePickerItem addonItem : getAddOnPickerItems()) {
            addonItem.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public boolean checkIfAppointmentsIsValid() throws Exception {
        if (!super.checkIfAppointmentsIsValid())
            return false;

        Date now = getDateAndTime();
        DBBooking booking = getBooking();

        int interval = 0;
        Date end = now;

        final boolean isStandingAppointment = mStandingAppointmentSwitchItem.getValue();
        if (isStandingAppointment) {
            StandingInterval standingInterval = (StandingInterval) mStandingAppointmentDaysItem.getValue();

            // getPeriod is -1 for the days option, so it is replaced by the number typed in the
            // days field.
            interval = standingInterval.getPeriod();
            if (standingInterval.isInDaysMode()) {
                interval = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            // End of day, so an occurrence that falls on the end date itself is still included.
            end = DateUtil.endOfDay(mStandingAppointmentEndDateItem.getValue());
        }

        if (!checkIfAppointmentIsValid(booking, now))
            return false;

        Date date = DateUtil.addDaysToDate(now, interval);
        while (date.getTime() < end.getTime()) {

            if (!checkIfAppointmentIsValid(booking, date)) {
                return false;
            }

            date = DateUtil.addDaysToDate(date, interval);
        }

        return true;
    }

    /**
     * Collects warnings for one occurrence starting at appointmentStart. If any warning applies it
     * throws a BookingValidationException listing them all; otherwise it returns true. A booking
     * without a mobileId throws a plain Exception, because that id is needed to exclude the
     * booking's own rows from the overlap queries.
     */
    private boolean checkIfAppointmentIsValid(DBBooking booking, Date appointmentStart) throws Exception {
        ArrayList<String> modelErrorsArray = new ArrayList<>();

        if (booking == null || booking.mobileId == null) {
            throw new Exception("Cannot check the appointment: booking or mobileId is null");
        }

        DBBooking lastPart = booking.getLastPart();

        DBEmployee employee = getSelectedServiceProvider();

        DBEmployeeService service = DBEmployeeService.findBy(mServiceItem.getValue(), employee);
        DBCustomer customer = mCustomerPickerItem.getValue();
        DBBookingResources resource = (DBBookingResources) mResourceItem.getValue();

        // Hidden items still hold values, so process and finish times are read even when the
        // service has no extended time.
        int serviceTime = mServiceTimeItem.getValue().intValue();
        int processTime = mProcessTimeItem.getValue().intValue();
        int finishTime = mFinishTimeItem.getValue().intValue();

        // Add-on minutes come from the provider-specific service. An add-on the provider does not
        // offer, or one without a time, adds 0.
        long addOnDuration = 0;
        for (ServicePickerItem item : getAddOnPickerItems()) {
            DBEmployeeService employeeAddonService = DBEmployeeService.findBy(item.getValue(), employee);
            if (employeeAddonService == null || employeeAddonService.serviceTime == null) {
                continue;
            }
            addOnDuration += employeeAddonService.serviceTime;
        }

        // Everything past this point checks only the service slot from appointmentStart to
        // appointmentEnd. Like formToBooking, it adds the change of the add-on minutes to serviceTime.
        Date appointmentEnd = DateUtil.addMinutesToDate(appointmentStart, (int) (serviceTime + addOnDuration - booking.addOnDuration));

        boolean hasAlarmingErrors = false;

        // A start in the past is a warning, not a silent pass.
        if (appointmentStart.getTime() < DateUtil.timeInMillis()) {
            modelErrorsArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
            hasAlarmingErrors = true;
        }

        // Employee Overlapping
        From overlappingEmployeeCheckClause = DBBooking.employeeOverlappingSelection(employee.id, appointmentStart, appointmentEnd);
        // The customer and resource selections use the same service window. The resource check is
        // skipped when no resource is chosen.
        From overlappingCustomerCheckClause = DBBooking.customerOverlappingSelection(customer, appointmentStart, appointmentEnd);
        From overlappingResourceCheckClause = null;

        if (resource != null) {
            overlappingResourceCheckClause = DBBooking.resourceOverlappingSelection(resource.id, appointmentStart, appointmentEnd);
        }

        // Also check availability if the Employee have a Process time
        From overlappingEmployeeProcessTimeCheckClause = null;
        From overlappingCustomerProcessTimeCheckClause = null;
        From overlappingResourceProcessTimeCheckClause = null;

        // Only the finish window is checked. It starts processTime minutes after the service ends
        // and lasts finishTime minutes. Example: service ends 11:00, process 20, finish 15, so the
        // check covers 11:20 to 11:35 and the provider counts as free from 11:00 to 11:20.
        if (service != null && service.hasExtendedTime()) {
            Date processStart = DateUtil.addMinutesToDate(appointmentEnd, processTime);
            Date processEnd = DateUtil.addMinutesToDate(processStart, finishTime);

            overlappingEmployeeProcessTimeCheckClause = DBBooking.employeeOverlappingSelection(employee.id, processStart, processEnd);
            overlappingCustomerProcessTimeCheckClause = DBBooking.customerOverlappingSelection(customer, processStart, processEnd);

            overlappingEmployeeProcessTimeCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);
            overlappingCustomerProcessTimeCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);


            if (resource != null) {
                overlappingResourceProcessTimeCheckClause = DBBooking.resourceOverlappingSelection(resource.id, processStart, processEnd);
                overlappingResourceProcessTimeCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);
            }
        }

        // Excluding the booking's own row keeps an edited appointment from overlapping itself.
        overlappingEmployeeCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);
        overlappingCustomerCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);

        if (overlappingResourceCheckClause != null) {
            overlappingResourceCheckClause.and("DBBooking.mobileId != ?", booking.mobileId);
        }

        // The stored last part is excluded too, since it is replaced by the times being checked.
        if (lastPart != null) {
            overlappingEmployeeCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);
            overlappingCustomerCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);

            if (overlappingResourceCheckClause != null) {
                overlappingResourceCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (overlappingEmployeeProcessTimeCheckClause != null) {
                overlappingEmployeeProcessTimeCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (overlappingCustomerProcessTimeCheckClause != null) {
                overlappingCustomerProcessTimeCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (overlappingResourceProcessTimeCheckClause != null) {
                overlappingResourceProcessTimeCheckClause.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }
        }

        // The finish-window query runs only when the service window is clear. A clash in either
        // window gives one employee warning.
        boolean hasOverlappingEmployee = overlappingEmployeeCheckClause.count() > 0;
        if (overlappingEmployeeProcessTimeCheckClause != null && !hasOverlappingEmployee) {
            hasOverlappingEmployee = overlappingEmployeeProcessTimeCheckClause.count() > 0;
        }

        if (hasOverlappingEmployee) {
            modelErrorsArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_employee));
            hasAlarmingErrors = true;
        }

        boolean hasOverlappingCustomer = overlappingCustomerCheckClause.count() > 0;
        if (overlappingCustomerProcessTimeCheckClause != null && !hasOverlappingCustomer) {
            hasOverlappingCustomer = overlappingCustomerProcessTimeCheckClause.count() > 0;
        }

        if (hasOverlappingCustomer) {
            modelErrorsArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_customer));
            hasAlarmingErrors = true;
        }

        // A null resource clause counts as no clash, and the finish-window resource query still
        // runs when that clause exists.
        boolean hasOverlappingResource = overlappingResourceCheckClause != null && overlappingResourceCheckClause.count() > 0;
        if (overlappingResourceProcessTimeCheckClause != null && !hasOverlappingResource) {
            hasOverlappingResource = overlappingResourceProcessTimeCheckClause.count() > 0;
        }

        if (hasOverlappingResource) {
            modelErrorsArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_no_resource));
            hasAlarmingErrors = true;
        }

        // True when some active schedule row of the provider covers the whole service window and
        // the lunch break, if both ends are set, lies entirely after or entirely before it.
        // Example: shift 9 to 17, lunch 12 to 13, service 11:30 to 12:30. Lunch neither starts at
        // or after 12:30 nor ends by 11:30, so the provider is not scheduled.
        boolean isEmployeeScheduled = new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))", appointmentStart.getTime(), appointmentEnd.getTime(), appointmentStart.getTime(), appointmentEnd.getTime())
                .and("start <= ?", appointmentStart.getTime())
                .and("end >= ?", appointmentEnd.getTime())
                .and("employeeId = ?", employee.id).count() > 0;


        // Also check availability if the Employee schedule a Process time
        if (service != null && service.hasExtendedTime() && isEmployeeScheduled) {
            Date processStart = DateUtil.addMinutesToDate(appointmentEnd, processTime);
            Date processEnd = DateUtil.addMinutesToDate(processStart, finishTime);

            // Runs only if the service window passed. It keeps the same lunch test on the service
            // window but requires the shift to cover the finish window.
            isEmployeeScheduled = new Select().from(DBEmployeeSchedule.class)
                    .where("isDeleted = 0")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))", appointmentStart.getTime(), appointmentEnd.getTime(), appointmentStart.getTime(), appointmentEnd.getTime())
                    .and("start <= ?", processStart.getTime())
                    .and("end >= ?", processEnd.getTime())
                    .and("employeeId = ?", employee.id).count() > 0;
        }

        if (!isEmployeeScheduled) {
            modelErrorsArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
            hasAlarmingErrors = true;
        }

        // The flag passed along is false only when the schedule check failed, which callers can
        // read through isEmployeeWorking.
        if (hasAlarmingErrors) {
            throw BookingValidationException.createFormattedException(modelErrorsArray, isEmployeeScheduled);
        }

        return true;
    }

    /**
     * Uses the cached schedules of the selected day. For the provider's first schedule row that
     * does not cover start to end, the loop stops and returns false. A covering row returns true
     * when its lunch is missing or lies wholly outside the window. Example: shift 9 to 17, lunch
     * 12 to 13, window 13:00 to 13:30 gives true, because lunch ends at the window's start.
     */
    private boolean isEmployeeAvailable(DBEmployee employee, Date start, Date end) {
        for (DBEmployeeSchedule schedule : mEmployeeSchedules) {
            if (!Objects.equals(schedule.employeeId, employee.id)) {
                continue;
            }

            if (schedule.start.getTime() > start.getTime() || schedule.end.getTime() < end.getTime()) {
                break;
            }

            if (schedule.startLunch == null ||
                    schedule.endLunch == null ||
                    schedule.startLunch.getTime() >= end.getTime() ||
                    schedule.endLunch.getTime() <= start.getTime()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean validateItemValues(boolean showErrors) {
        DBEmployeeService employeeService = DBEmployeeService.findBy(mServiceItem.getValue(), getSelectedServiceProvider());
        return super.validateItemValues(showErrors) && (employeeService != null);
    }

    /**
     * Rebuilds the add-on rows from the booking's stored add-ons. Existing rows are removed first,
     * so calling it twice does not duplicate them.
     */
    private void invalidateAddons() {
        ArrayList<ItemSelectionInfo> addons = getBooking().getAddonServices(getAddonsList());
        mAddonContainer.removeAllViews();
        for (ItemSelectionInfo addon : addons) {
            addAddon(addon);
        }
    }

    /**
     * Appends one add-on row. A null info gives an empty row, and the price is set only when the
     * info carries one. Removing a row hides the container once it is empty and recomputes the
     * total. reloadServicePickers passes the current provider to every row, including the new one.
     */
    private void addAddon(ItemSelectionInfo itemSelectionInfo) {
        AddOnPickerItem addOnPickerItem = new AddOnPickerItem(getActivity(), null);
        addOnPickerItem.setTitle(LocalizationManager.getString(R.string.addon));
        addOnPickerItem.addValidator(new NonEmptyObjectValidator());
        addOnPickerItem.setNavigationFragment(getNavigationFragment());
        addOnPickerItem.setShowDetailsForItemListener(this);

        addOnPickerItem.invalidateValue(itemSelectionInfo != null ? itemSelectionInfo.getProductService() : null);
        if (itemSelectionInfo != null && itemSelectionInfo.getPrice() != null) {
            addOnPickerItem.setAddonPrice(itemSelectionInfo.getPrice());
        }

        addOnPickerItem.setOnDeleteCallback(new Callback<AddOnPickerItem>() {
            @Override
            public void onSuccess(AddOnPickerItem result) {
                mAddonContainer.removeView(result);
                mAddonContainer.setVisibility(mAddonContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                getForm().invalidateItems();
                calculateTotalPrice();
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAddonContainer.setVisibility(View.VISIBLE);
        mAddonContainer.addView(addOnPickerItem, layoutParams);
        getForm().invalidateItems();
        reloadServicePickers();
    }

    private void onAddAddon() {
        // Adding an add-on needs the current user, or another employee entering a pincode, to hold
        // the given permission. An empty row is added only on success.
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                397, R.string.enter_managers_pincode_to_add_addon, R.string.user_has_no_permissions_for_add_addon,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee result) {
                        addAddon(null);
                    }
                }, getFragmentManager());
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> modelsToSave = new ArrayList<>();

        DBBooking booking = getBooking();
        String reccuringId = booking.reccuringId != null ? booking.reccuringId : UUID.randomUUID().toString();
        int interval = 0;

        final boolean isStandingAppointment = mStandingAppointmentSwitchItem.getValue();
        Date now = getDateAndTime();
        Date end = now;

        // Saving from this form moves a waitlisted booking to not-checked-in.
        if (booking.statusId != null && booking.statusId == DBBooking.BookingStatus.Waitlist.getId()) {
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }

        if (isStandingAppointment) {
            StandingInterval standingInterval = (StandingInterval) mStandingAppointmentDaysItem.getValue();

            interval = standingInterval.getPeriod();
            if (standingInterval.isInDaysMode()) {
                interval = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            end = DateUtil.endOfDay(mStandingAppointmentEndDateItem.getValue());
        }

        booking.reccuringId = reccuringId;
        modelsToSave.addAll(formToBooking(booking, now));

        // Only the first occurrence gets the deposit flag. Later occurrences are new bookings that
        // never set it.
        booking.shouldChargeDeposit = mChargeDepositSwitchItem.getValue();
        List<AddOnPickerItem> addOnPickerItemList = getAddOnPickerItems();
        recreateAddOnsFor(booking, addOnPickerItemList);

        Date date = DateUtil.addDaysToDate(now, interval);
        // Each repetition is a fresh booking with its own header and the shared recurring id. The
        // bounds match checkIfAppointmentsIsValid, so every saved date was validated.
        while (date.getTime() < end.getTime()) {
            booking = new DBBooking();
            booking.setHeader(new DBBookingHeader());
            booking.reccuringId = reccuringId;
            modelsToSave.addAll(formToBooking(booking, date));

            date = DateUtil.addDaysToDate(date, interval);

            recreateAddOnsFor(booking, addOnPickerItemList);
        }

        return modelsToSave;
    }

    /**
     * Replaces the booking's add-ons with one saved record per row, copying that row's price.
     * Several rows for the same product, as onAddonEditDone creates for a quantity, give several
     * records.
     */
    private void recreateAddOnsFor(DBBooking booking, List<AddOnPickerItem> addOnPickerItemList) {
        booking.removeAllAddons();

        for (AddOnPickerItem addOnPickerItem : addOnPickerItemList) {
            DBProductService selectedAddon = addOnPickerItem.getValue();
            DBBookingAddon dbAddOn = new DBBookingAddon();
            dbAddOn.bookingId = booking.id;
            dbAddOn.bookingMobileId = booking.mobileId;
            dbAddOn.productId = selectedAddon.id;
            dbAddOn.price = addOnPickerItem.getAddonPrice();
            dbAddOn.saveWithRelations();
        }
    }

    /**
     * Rows in container order. The list is empty before the view exists, and every child is
     * assumed to be an add-on row.
     */
    private List<AddOnPickerItem> getAddOnPickerItems() {
        List<AddOnPickerItem> addonsList = new ArrayList<>();

        if (mAddonContainer == null) {
            return addonsList;
        }

        for (int i = 0; i < mAddonContainer.getChildCount(); i++) {
            addonsList.add((AddOnPickerItem) mAddonContainer.getChildAt(i));
        }

        return addonsList;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        DBCompany currentCompany = DBCompany.currentCompany();

        if (booking == null || currentCompany == null) {
            return;
        }

        DBCustomerNote note = booking.getCustomerNote();

        mRetentionTypeItem.setValue(booking.getRetentionType());
        mDateItem.setValue(booking.getStartDate());
        mTimeItem.setValue(booking.getStartDate());

        for (ScheduleEmployee scheduleEmployee : mScheduleEmployees) {
            if (scheduleEmployee.getEmployee().equals(booking.getEmployee())) {
                mServiceProviderItem.setValue(scheduleEmployee);
                break;
            }
        }

        DBEmployeeService selectedService = booking.getEmployeeService();
        if (selectedService != null) {
            mServiceItem.setValue(selectedService.getProductService());
        }
        // Set before invalidateAddons and calculateTotalPrice, which read it.
        mAppointmentPrice = booking.price;
        mResourceItem.setValue(booking.getResource());
        mCustomerPickerItem.setValue(booking.getCustomer());
        mNotesItem.setValue(note != null ? note.note : null);

        mServiceTimeItem.setValue(booking.getServiceTimeDuration());
        mProcessTimeItem.setValue(booking.getProcessTimeDuration());
        mFinishTimeItem.setValue(booking.getFinishTimeDuration());

        mChargeDepositSwitchItem.setValue(false);
        boolean chargeDepositVisible = (currentCompany.enableDeposit && !booking.isSaved());

        mChargeDepositSwitchItem.setVisibility(chargeDepositVisible ? View.VISIBLE : View.GONE);

        // The standing end date defaults to today.
        mStandingAppointmentEndDateItem.setValue(new Date());

        invalidateAddons();
        calculateTotalPrice();
        getForm().setDirty(false);
    }

    /**
     * Writes the form onto one booking starting at date. It returns the note, walk-in link and
     * booking, followed by a last part that is created or updated, or an existing one marked
     * deleted.
     */
    private List<SyncableEntity> formToBooking(DBBooking booking, Date date) {
        List<SyncableEntity> modelsToSave = new ArrayList<>();

        DBBookingRetentionType retentionType = (DBBookingRetentionType) mRetentionTypeItem.getValue();
        DBProductService selectedService = mServiceItem.getValue();
        DBEmployee selectedServiceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(selectedService, selectedServiceProvider);
        DBBookingResources selectedResource = (DBBookingResources) mResourceItem.getValue();
        DBCustomer selectedCustomer = mCustomerPickerItem.getValue();
        String note = mNotesItem.getValue();

        int serviceTime = mServiceTimeItem.getValue().intValue();
        int processTime = mProcessTimeItem.getValue().intValue();
        int finishTime = mFinishTimeItem.getValue().intValue();

        long addOnDuration = 0;
        for (ServicePickerItem item : getAddOnPickerItems()) {
            DBProductService service = item.getValue();
            DBEmployeeService employeeAddonService = DBEmployeeService.findBy(service, selectedServiceProvider);
            if (employeeAddonService == null || employeeAddonService.serviceTime == null) {
                continue;
            }
            addOnDuration += employeeAddonService.serviceTime;
        }

        // The end time is shifted by the change of the total add-on duration
        long timeDiff = addOnDuration - booking.addOnDuration;

        // Stored before the end is computed, so a second call on the same booking yields a
        // difference of 0. Example: serviceTime 45, add-ons now 30 and previously 20 give an end
        // 55 minutes after date the first time and 45 minutes after date the second time.
        booking.addOnDuration = addOnDuration;

        Date appointmentEnd = DateUtil.addMinutesToDate(date, (int) (serviceTime + timeDiff));

        DBCustomerNote customerNote = booking.getCustomerNote();

        // A non-empty note reuses or creates the note and undeletes it. The author is switched to
        // the provider only when the text changed. An empty note still overwrites an existing
        // note's text below, but no note is created for a booking without one.
        if (!TextUtils.isEmpty(note)) {
            if (customerNote == null) {
                customerNote = new DBCustomerNote();
            }

            if (!note.equals(customerNote.note)) {
                // Relies on a provider being selected, which the provider item's validator
                // requires.
                customerNote.employeeId = selectedServiceProvider.id;
            }

            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        if (customerNote != null) {
            customerNote.note = note;
            customerNote.setType(getBookingNoteType());
            customerNote.setCustomer(selectedCustomer);
            customerNote.markAsUpdated();

            modelsToSave.add(customerNote);
        }

        // Only a new booking gets a default status; an existing status is kept.
        if (booking.statusId == null) {
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }
        booking.setRetentionType(retentionType);
        booking.setTimeInterval(new java.sql.Date(date.getTime()), new java.sql.Date(appointmentEnd.getTime()));
        booking.setProductService(selectedService);
        booking.price = mAppointmentPrice;
        booking.setEmployee(selectedServiceProvider);
        booking.setCustomer(selectedCustomer);
        booking.setResource(selectedResource);
        booking.setCustomerNote(customerNote);
        booking.markAsUpdated();

        booking.removeFromCache();

        DBWalkInCustomer walkInCustomer = DBWalkInCustomer.findWithAppointment(booking);
        // If reassigning the walk-in's customer throws, the error is logged and the link to the
        // booking is still updated and saved.
        if (walkInCustomer != null) {
            try {
                walkInCustomer.setCustomer(selectedCustomer);
            } catch (Exception e) {
                LogManager.log(e);
            }
            walkInCustomer.setAppointment(booking);
            walkInCustomer.markAsUpdated();
            modelsToSave.add(walkInCustomer);
        }

        modelsToSave.add(booking);

        // The last part occupies the finish window computed as in validation. It is priced from
        // the employee service and shares status, customer, resource and note with the booking.
        if (employeeService != null && employeeService.hasExtendedTime()) {
            DBBooking lastPart = booking.getOrCreateLastPart();
            Date processStart = DateUtil.addMinutesToDate(appointmentEnd, processTime);
            Date processEnd = DateUtil.addMinutesToDate(processStart, finishTime);

            lastPart.setRetentionType(retentionType);
            lastPart.setTimeInterval(new java.sql.Date(processStart.getTime()), new java.sql.Date(processEnd.getTime()));
            lastPart.setProductService(employeeService.getProductService());
            lastPart.price = employeeService.price;
            lastPart.setEmployee(selectedServiceProvider);
            lastPart.setCustomer(selectedCustomer);
            lastPart.setResource(selectedResource);
            lastPart.setCustomerNote(customerNote);
            lastPart.statusId = booking.statusId;
            lastPart.markAsUpdated();

            modelsToSave.add(lastPart);
        }

        // A service without extended time deletes any stored last part. With no employee service
        // at all, neither branch runs and any last part stays.
        if (employeeService != null && !employeeService.hasExtendedTime()) {
            // Find last part if there is any
            DBBooking lastPart = booking.getLastPart();
            if (lastPart != null) {
                booking.isLastPart = true;
                lastPart.isDeleted = true;
                lastPart.markAsDeleted();
                modelsToSave.add(lastPart);
            }
        }

        return modelsToSave;
    }

    /**
     * Passes the selected provider, possibly null, to the main service picker and every add-on
     * row.
     */
    private void reloadServicePickers() {
        final DBEmployee employee = getSelectedServiceProvider();

        mServiceItem.setEmployee(employee);
        for (final AddOnPickerItem addonItem : getAddOnPickerItems()) {
            addonItem.setEmployee(employee);
        }
    }

    /**
     * Looks up the same product among the new provider's enabled, non-deleted services. If none
     * exists, the service item stays empty.
     */
    private void reassignServiceFromService(DBEmployeeService storedService, DBEmployee provider) {
        if (storedService.productId != null && mServiceItem != null && provider.id != null) {
            DBEmployeeService serviceToSet = new Select().from(DBEmployeeService.class)
                    .where("productId = ?", storedService.productId)
                    .and("employeeId = ?", provider.id)
                    .and("isDeleted = 0")
                    .and("isEnabled = 1").executeSingle();

            if (serviceToSet != null) {
                mServiceItem.setValue(serviceToSet.getProductService());
            }
        }
    }

    /**
     * Shows the details button, statistic line, subtitle and alerts for the picked customer, or
     * hides them when there is none. It does nothing before the view exists. Note alerts are
     * stored again under their source key each time.
     */
    private void invalidateCustomerInfo() {
        if (getView() == null) return;

        final DBCustomer customer = mCustomerPickerItem.getValue();

        boolean hasCustomer = customer != null;
        mCustomerDetailsButton.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);
        mApptStatisticTextView.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);

        if (hasCustomer) {
            Map<String, String> attrs = customer.getCustomFieldsForDescription();
            CustomerAttributes customerAttrs = new CustomerAttributes(attrs);
            String customerDetails = customerAttrs.getDescription();
            mCustomerPickerItem.setSubTitle(customerDetails);
        }

        if (hasCustomer) {
            showCustomerAlerts(ALERTS_SOURCE_NOTES, customer.getFormattedAlerts(null, true, false, false));
            requestAppointmentStatistic(customer);

            mCustomerDetailsButton.setOnClickListener(v -> {
                CustomerDetailPopup.show(getChildFragmentManager(), customer);
            });
        } else {
            mCustomerAlertsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // A new customer clears alerts from both sources before they are collected again, locally
        // and through a sync.
        if (item == mCustomerPickerItem) {
            mAccumulatedCustomerAlerts.clear();
            invalidateCustomerInfo();
            requestAlertsUpdate();
            checkCustomersExpiringDates();
        }

        if (item == mStandingAppointmentSwitchItem || item == mStandingAppointmentDaysItem) {
            invalidateView();
        }

        // Keeps the standing end date after the start day. Example: start on a Monday at 10:00
        // with end date that Monday gives an end date of Tuesday, one day after the end of Monday.
        if (item == mDateItem || item == mStandingAppointmentEndDateItem) {
            if (getDateAndTime() != null && mStandingAppointmentEndDateItem.getValue() != null) {
                Date beginWithDate = DateUtil.endOfDay(getDateAndTime());
                Date endWithDate = mStandingAppointmentEndDateItem.getValue();

                if (beginWithDate.getTime() >= endWithDate.getTime()) {
                    endWithDate = DateUtil.addDaysToDate(beginWithDate, 1);
                    mStandingAppointmentEndDateItem.setValue(endWithDate);
                }
            }
        }

        // A new day needs that day's schedules before the working flags are recomputed. The chosen
        // day is also broadcast for the calendar.
        if (item == mDateItem && mDateItem != null) {
            mEmployeeSchedules = DBEmployeeSchedule.schedulesForDay(mDateItem.getValue());
            checkCustomersExpiringDates();
            setupServiceProviderItem();

            Intent intent = new Intent(BookingFragment.CALENDAR_DATE_CHANGED);
            intent.putExtra(BookingFragment.CALENDAR_DATE, mDateItem.getValue());
            BroadcastManager.sendBroadcast(intent);
        }

        if (item == mTimeItem && mTimeItem != null) {
            setupServiceProviderItem();
            invalidateView();
        }

        // Read after the branches above, so for a provider change these reflect the newly selected
        // provider.
        DBProductService selectedService = mServiceItem.getValue();
        DBEmployee selectedServiceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(selectedService, selectedServiceProvider);

        if ((item == mServiceTimeItem)) {
            setupServiceProviderItem();
        }

        if (item == mServiceProviderItem) {
            reloadServicePickers();
            // employeeService was looked up before the service is cleared here. It is the previous
            // product matched against the new provider, and it is non-null only if that provider
            // offers it.
            mServiceItem.setValue(null);

            if (selectedServiceProvider != null && employeeService != null) {
                reassignServiceFromService(employeeService, selectedServiceProvider);
            }

            if (selectedServiceProvider != null) {
                Intent intent = new Intent(BookingCalendarFragment.SERVICE_PROVIDER_SELECTED);
                intent.putExtra(BookingCalendarFragment.SECTION_ID, selectedServiceProvider.id);
                BroadcastManager.sendBroadcast(intent);
            }
        }

        // A new service reloads the three times from the employee service, or zeros when there is
        // none. Its default resource is taken only if none is chosen. The price comes from the
        // employee service, else the product, else 0.
        if ((item == mServiceItem) && mServiceItem != null) {
            refillServiceTimeItems(employeeService);

            if (selectedService != null && mResourceItem.getValue() == null) {
                mResourceItem.setValue(selectedService.getResource());
            }

            mAppointmentPrice = (employeeService != null ? employeeService.price : (selectedService != null ? selectedService.price : 0));

            setupServiceProviderItem();
            calculateTotalPrice();
            invalidateView();
        }

        // Changing an add-on row affects duration, price and provider availability.
        if (item instanceof AddOnPickerItem) {
            setupServiceProviderItem();
            calculateTotalPrice();
            invalidateView();
        }
    }

    /**
     * Syncs the customer's alerts, with mAlertsProgress handed to the progress callback. On
     * success the customer block is redrawn with the new notes; errors are reported in a dialog.
     */
    private void requestAlertsUpdate() {
        final DBCustomer customer = mCustomerPickerItem.getValue();

        if (customer == null) {
            return;
        }

        Callback onAlertsUpdated = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                invalidateCustomerInfo();
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.reportException(e);
            }
        };

        ProgressCallback<Unit> callback = new ProgressCallback<>(onAlertsUpdated, mAlertsProgress);
        CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, callback);
    }

    /**
     * An empty message leaves any earlier text for that source in place. The text view is hidden
     * only when no source holds text.
     */
    private void showCustomerAlerts(String source, String message) {
        if (!TextUtils.isEmpty(message)) {
            mAccumulatedCustomerAlerts.put(source, message);
        }

        String text = ListHelper.join(new ArrayList<>(mAccumulatedCustomerAlerts.keySet()), "\n\n", new ListHelper.ItemDelegate<String, Object>() {
            @Override
            public String getItem(String key) {
                return mAccumulatedCustomerAlerts.get(key);
            }
        });

        mCustomerAlertsTextView.setVisibility(mAccumulatedCustomerAlerts.isEmpty() ? View.GONE : View.VISIBLE);
        mCustomerAlertsTextView.setText(text);
    }

    /**
     * Total is the appointment price plus the price of each row with a product selected. Example:
     * 50 plus add-ons at 10 and 5, with one empty row, gives 65, which is reported to the
     * listener.
     */
    private void calculateTotalPrice() {
        double price = (mAppointmentPrice != null ? mAppointmentPrice : 0.0);
        for (AddOnPickerItem pickerItem : getAddOnPickerItems()) {
            pickerItem.invalidate();

            if (pickerItem.getValue() == null) {
                continue;
            }

            price += pickerItem.getAddonPrice();
        }

        EventListener eventListener = getListener();
        if (eventListener != null) {
            eventListener.onAppointmentPriceChanged(price, this);
        }
    }

    /**
     * Minutes from the start to the end of the main service and its add-ons, or 0 without a main
     * service. Add-on minutes come from each product's own serviceTime. Example: service time 30
     * with add-ons of 15 and no time gives 45.
     */
    private int getTotalDuration() {
        DBProductService firstService = mServiceItem.getValue();

        if (firstService == null) return 0;

        int duration = mServiceTimeItem.getValue().intValue();

        for (final AddOnPickerItem pickerItem : getAddOnPickerItems()) {
            pickerItem.invalidate();

            DBProductService addonService = pickerItem.getValue();
            if (addonService != null && addonService.serviceTime != null) {
                duration += addonService.serviceTime;
            }
        }

        return duration;
    }

    private Date getServiceEndTime() {
        return DateUtil.addMinutesToDate(getDateAndTime(), getTotalDuration());
    }

    /**
     * Day from the date item, hour and minute from the time item. Seconds and milliseconds keep
     * whatever the date item holds. Example: a date plus a time of 14:30 gives that day at 14:30.
     */
    private Date getDateAndTime() {
        Date date = mDateItem.getValue();
        Date time = mTimeItem.getValue();

        if (date != null && time != null) {
            Calendar cal = DateUtil.getCalendar(date);
            Calendar tm = DateUtil.getCalendar(time);

            int hour = tm.get(Calendar.HOUR_OF_DAY);
            int minute = tm.get(Calendar.MINUTE);

            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            return cal.getTime();
        }

        return DateUtil.now();
    }

    /**
     * Expiring-date alerts are computed for the appointment's start, so they change with the date
     * or customer.
     */
    private void checkCustomersExpiringDates() {
        final DBCustomer customer = mCustomerPickerItem.getValue();

        if (customer == null) {
            return;
        }

        final Date date = getDateAndTime();

        if (date == null) {
            return;
        }

        showCustomerAlerts(ALERTS_SOURCE_DATES, customer.getFormattedAlerts(date, false, true, false));
    }

    /**
     * Each time falls back to 0 when the service or the field is missing.
     */
    private void refillServiceTimeItems(DBEmployeeService service) {
        int st = 0;
        int pt = 0;
        int ft = 0;

        if (service != null) {
            st = service.serviceTime != null ? service.serviceTime : 0;
            pt = service.processTime != null ? service.processTime : 0;
            ft = service.finishTime != null ? service.finishTime : 0;
        }

        mServiceTimeItem.setValue(st);
        mProcessTimeItem.setValue(pt);
        mFinishTimeItem.setValue(ft);
    }

    /**
     * Restarts the statistic request for the given customer. A result that arrives after the view
     * is gone or the fragment is paused is dropped. A failed request leaves the previous text in
     * place.
     */
    public void requestAppointmentStatistic(DBCustomer customer) {
        if (mAppointmentStatisticGetTask != null) {
            mAppointmentStatisticGetTask.stop();
            mAppointmentStatisticGetTask = null;
        }

        mAppointmentStatisticGetTask = new AppointmentStatisticGetTask(customer, PERIOD_IN_MONTS, new TaskWithResultCompletionListener<AppointmentStatisticGetTask.StatisticObject>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMsg, AppointmentStatisticGetTask.StatisticObject statisticData) {
                if (getView() == null || !isResumed()) return;

                mAppointmentStatisticGetTask = null;

                if (!success || statisticData == null)
                    return;

                // Arguments in format order: cancelled, no-show, total, then the month count.
                String statisticSummary = String.format(LocalizationManager.getString(R.string.appointments_statistic),
                        statisticData.getCancelledAppointments(),
                        statisticData.getNoShowAppointments(),
                        statisticData.getTotalAppointments(),
                        PERIOD_IN_MONTS);

                mApptStatisticTextView.setText(statisticSummary);
            }
        });
        mAppointmentStatisticGetTask.execute();
    }

    @Override
    public void onAddonEditDone(ItemSelectionInfo addonSelectionInfo) {
        mAddonContainer.removeView(addonSelectionInfo.getAddOnPickerItem());
        mAddonContainer.setVisibility(mAddonContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        double itemsAmount = addonSelectionInfo.getQuantity() == null ? 1 : addonSelectionInfo.getQuantity().doubleValue();
        for (int i = 1; i <= itemsAmount; i++) {
            addAddon(addonSelectionInfo);
        }
        calculateTotalPrice();
    }

    @Override
    public void showDetailsForItem(DBProductService productService, AddOnPickerItem pickerItem) {
        final NavigationFragment navigationFragment = getNavigationFragment();

        if (navigationFragment == null) {
            return;
        }

        final AddonAttributesFragment addonAttributesFragment = new AddonAttributesFragment();
        View.OnClickListener done = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addonAttributesFragment.onAddonEditionDone();
                navigationFragment.popFragmentAnimated(false);
            }
        };

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationFragment.popFragmentAnimated(false);
            }
        };

        AddonAttributesFragment.prepare(addonAttributesFragment, getActivity(), productService, getSelectedServiceProvider(), this, pickerItem, done, cancel);
        navigationFragment.pushFragmentAnimated(addonAttributesFragment, false);
    }

    //region Numpad
    @Override
    public void showNumpad(Double price) {
        // Opens a money numpad next to the service's value text, starting at the given price.
        // Nothing opens without a selected service.
        final DBProductService service = mServiceItem.getValue();
        if (service == null) {
            return;
        }

        int[] location = new int[2];
        mServiceItem.getValueTextView().getLocationOnScreen(location);

        Rect rect = new Rect(location[0], location[1], location[0] + mServiceItem.getValueTextView().getWidth(), location[1] + mServiceItem.getValueTextView().getHeight());

        NumpadDialog numpadDialog = new NumpadDialog(R.layout.fragment_numpad);
        numpadDialog.getNumpadFragment().setTitle(String.format(LocalizationManager.getString(R.string.new_price_for), service.name));
        numpadDialog.getNumpadFragment().setShowPlusMinusButton(false);
        numpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.MONEY);
        numpadDialog.getNumpadFragment().setValue(price);
        numpadDialog.getNumpadFragment().setListener(new NumpadFragment.EventListener() {
            @Override
            public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
            }

            @Override
            public void onNumpadDidPressEnter(NumpadFragment fragment) {
                // The entered value becomes the appointment price, overriding the service price
                // until another service is picked.
                mAppointmentPrice = fragment.getValue().doubleValue();
                calculateTotalPrice();
                invalidateView();

                numpadDialog.dismiss();
            }
        });
        numpadDialog.showFromRect(rect, getFragmentManager(), getActivity());
    }
    //endregion

    private static class StandingInterval {
        private static final int DAYS_IN_WEEK = 7;

        /**
         * Repeat period in days, or -1 for the days option, whose period comes from the
         * number-of-days field.
         */
        private int mDays = 0;

        private StandingInterval(int days) {
            mDays = days;
        }

        /**
         * The days option first, then every 1 to 10 weeks, that is 7 to 70 days.
         */
        public static List<StandingInterval> getIntervals() {
            List<StandingInterval> list = new ArrayList<>();

            list.add(new StandingInterval(-1));
            list.add(new StandingInterval(DAYS_IN_WEEK));
            list.add(new StandingInterval(2 * DAYS_IN_WEEK));
            list.add(new StandingInterval(3 * DAYS_IN_WEEK));
            list.add(new StandingInterval(4 * DAYS_IN_WEEK));
            list.add(new StandingInterval(5 * DAYS_IN_WEEK));
            list.add(new StandingInterval(6 * DAYS_IN_WEEK));
            list.add(new StandingInterval(7 * DAYS_IN_WEEK));
            list.add(new StandingInterval(8 * DAYS_IN_WEEK));
            list.add(new StandingInterval(9 * DAYS_IN_WEEK));
            list.add(new StandingInterval(10 * DAYS_IN_WEEK));

            return list;
        }

        public int getPeriod() {
            return mDays;
        }

        public boolean isInDaysMode() {
            return mDays == -1;
        }

        @Override
        public String toString() {
            if (isInDaysMode()) {
                return LocalizationManager.getString(R.string.booking_days);
            }

            // Example: 21 days gives 3 weeks in the label.
            int weeks = getPeriod() / DAYS_IN_WEEK;
            return String.format(LocalizationManager.getString(R.string.standing_appointment_every_n_week), weeks);
        }
    }


    /**
     * Pairs an employee with a working flag for the provider picker. The flag can change in place,
     * so refreshing the adapter updates the labels.
     */
    public static class ScheduleEmployee {

        private final DBEmployee mEmployee;

        private boolean isWorking;

        public ScheduleEmployee(DBEmployee employee, boolean isWorking) {
            this.mEmployee = employee;
            this.isWorking = isWorking;
        }

        public DBEmployee getEmployee() {
            return mEmployee;
        }

        public void setWorking(boolean working) {
            isWorking = working;
        }

        @Override
        public String toString() {
            // A working employee yields the name followed by one space; otherwise the
            // not-scheduled text follows the name.
            String notScheduled = isWorking ? "" :
                    LocalizationManager.getString(R.string.provider_not_scheduled);

            return String.format("%s %s", mEmployee.fullName, notScheduled);
        }
    }

    public static class BookingValidationException extends Exception {
        /**
         * False only when the schedule check failed for the occurrence.
         */
        private boolean isEmployeeWorking;

        public BookingValidationException(String message, boolean isEmployeeWorking) {
            super(message);
            this.isEmployeeWorking = isEmployeeWorking;
        }

        public boolean isEmployeeWorking() {
            return isEmployeeWorking;
        }

        /**
         * Builds the message as the header, one line per warning prefixed by a dash, then the
         * footer, all joined by line breaks. Example: two warnings give four lines.
         */
        public static BookingValidationException createFormattedException(ArrayList<String> modelErrorsArray, boolean isEmployeeWorking) {
            List<String> errorArray = new ArrayList<>();

            String modelMessages = ListHelper.join(modelErrorsArray, "\n", new ListHelper.ItemDelegate<String, Object>() {
                @Override
                public Object getItem(String key) {
                    return " - " + key;
                }
            });

            errorArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_header));
            errorArray.add(modelMessages);
            errorArray.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_footer));

            String exceptionMessage = ListHelper.join(errorArray, "\n");

            return new BookingValidationException(exceptionMessage, isEmployeeWorking);
        }
    }
}
