/*
 * Runs the appointment calendar screen. It hosts a calendar child fragment and a navigation stack
 * for booking forms, plus a toolbar for date navigation, a checkout cart, waitlist and approval
 * counters, and a manual refresh. Broadcast receivers keep the calendar in step with database
 * changes and sync events. A status change is saved on every part of a booking, then uploaded and
 * re-broadcast. Forms open only after a pincode permission check and a dirty-form warning, and
 * report back through listener callbacks. Checkout, deposit charges and refunds go to the register
 * module by broadcast. Waivers are signed on the customer display or in a popup, and a check-in
 * paused for an unsigned waiver can resume after signing.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.PrepaidAccountHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.SignedWaiverTermsGetTask;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.New.BlockTimeFragment;
import com.velmeren.UI.Modules.Booking.New.WaitlistFragment;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsDialog;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UI.Modules.Booking.Transfer.BookingTransferDialog;
import com.velmeren.UI.Modules.Booking.Waitlist.BookingWaitlistDialog;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewAppointmentHistoryDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewWaiverDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.UI.RootPage.ModuleListFragment;
/**
 * Registers itself as the listener of every form, dialog and child calendar it opens. Results from
 * those pieces therefore come back through the overridden callbacks further down, not as return
 * values.
 */
public class BookingFragment extends ModuleDetailFragment implements
        FormItem.EventListener,
        BaseNewBookingFragment.EventListener,
        BookingCalendarFragment.EventListener,
        BookingWaitlistDialog.EventListener,
        BookingSettingsFragment.EventListener,
        BookingTransferDialog.EventListener,
        BookingCancelAppointmentDialog.EventListener,
        BookingRequiresApprovalDialog.EventListener,
        WaiverPopupFragment.EventListener {

    /**
     * Broadcast action other screens can send to move the calendar. The target Date rides under
     * CALENDAR_DATE. mCalendarDateChangedReceiver ignores an intent that lacks that extra.
     */
    public static final String CALENDAR_DATE_CHANGED = "CALENDAR_DATE_CHANGED";
    public static final String CALENDAR_DATE = "CALENDAR_DATE";
    /**
     * Private action name that processDeposit passes to the order download task. The task's
     * completion broadcast returns through mDepositOrderForRefundDownloadedReceiver to finish a
     * refund.
     */
    private static final String DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED = "DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED";

    /**
     * Both child fragments are built in the constructor, not in onCreateView. Receivers and
     * callbacks can therefore reach the same calendar and form stack before the view exists and
     * after it is re-created.
     */
    private BookingCalendarFragment mBookingCalendarFragment;
    private NavigationFragment mBookingFormNavigation;

    private FloatingActionButton mAddBookingFAB;
    private Button mDateBackButton, mDateForwardButton, mDateCalendarButton;
    private View mBookingFormContainer;

    /**
     * Checkout cart. addToCheckOut and removeFromCheckOut reduce every booking to its first part,
     * so a multi-part appointment takes one slot. The cart's size drives the badge, and membership
     * blocks dragging and offers REMOVE_FROM_CHECK_OUT in the options menu.
     */
    private Set<DBBooking> mCheckOutBookings;
    private boolean mShouldShowWaitlist, mShouldShowRequiresApproval;
    /**
     * Cached by updateCounters and read by invalidateView. The toolbar shows these values until
     * updateCounters runs again, so a repaint alone does not recount.
     */
    private int mWaitlistCount;
    private int mRequiresApprovalCount;

    /**
     * The open info popup, kept so processInfoForPage can close it before acting. The popup's
     * dismiss listener clears it.
     */
    private BookingInfoPopup mInfoPopup;

    private Button mCheckOutButton, mWaitlistButton, mRequiresApprovalButton, mSettingsButton,
            mRefreshButton;
    private TextView mCheckOutBadgeTextView, mRequiresApprovalTextView;
    private ProgressBar mRefreshProgressBar;

    private SegmentedControlFormItem mDateRangeItem;

    /**
     * Tracks the form container's visibility so setIsBookingFormContainerVisible can skip calls
     * that change nothing.
     */
    private boolean mIsBookingFormContainerVisible;

    /**
     * REFRESHING lasts from a manual refresh until a refresh or stop broadcast arrives, or until
     * onResume finds sync stopped. It selects the refresh button or the progress bar, and decides
     * whether a sync failure shows the last error.
     */
    private State mState;

    /**
     * Terms to present for signature. prepareWaiverTermsForRequest fills it with
     * sign-on-each-visit terms. prepareWaiverTermsForSign then appends the once-only terms the
     * server reports as unsigned.
     */
    List<DBWaiverTerms> mWaiverTermsForSign = new ArrayList<>();
    /**
     * Ids of active once-only terms. They are sent to SignedWaiverTermsGetTask to learn which of
     * them the customer has already signed.
     */
    List<Integer> mTermsIdsForRequest = new ArrayList<>();
    /**
     * At most one query runs at a time. requestSignWaivers stops any previous task before it
     * starts a new one, and the completion callback clears this field.
     */
    private SignedWaiverTermsGetTask mSignedWaiverTermsGetTask = null;
    /**
     * The booking whose check-in waits on a waiver signature. Only the "sign now" choice in
     * showCheckInDialogAlert sets it.
     */
    private DBBooking mCheckInRequest = null;
    /**
     * Blocking dialog shown while the customer display collects a signature. It closes on a signed
     * answer, a declined answer or an empty payload.
     */
    private AlertDialog mWaitingSignatureDialog;

    /**
     * The fragment starts in DEFAULT state, with the form container hidden and an empty cart. The
     * calendar listener is set here so calendar events reach this fragment from the first
     * transaction on.
     */
    public BookingFragment() {
        mBookingCalendarFragment = new BookingCalendarFragment();
        mBookingCalendarFragment.setListener(this);

        mBookingFormNavigation = new NavigationFragment();

        mCheckOutBookings = new HashSet<>();

        mIsBookingFormContainerVisible = false;
        mShouldShowWaitlist = false;
        mShouldShowRequiresApproval = false;

        mState = State.DEFAULT;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        IntentActionsGroup customerDataDidChangeEventGroup = new IntentActionsGroup();
        customerDataDidChangeEventGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        customerDataDidChangeEventGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCustomer.class));

        BroadcastManager.observeBroadcasts(observe,
            mCustomerDataDidChangeReceiver, customerDataDidChangeEventGroup.toArray());

        BroadcastManager.observeBroadcasts(observe,
            mCompanyHoursDidChangeReceiver,
            SyncableEntity.getDataDidChangeEventName(DBCompanyHour.class),
            SyncableEntity.getDataDidChangeEventName(DBCompany.class));

        BroadcastManager.observeBroadcasts(observe, mBookingDataDidRefreshReceiver,
            DBBooking.BOOKING_DATA_DID_REFRESH, SyncManager.SYNC_DID_STOP);

        BroadcastManager.observeBroadcasts(observe,
            mBookingSyncScenarioDidFinishReceiver,
            DBBooking.BOOKING_SYNC_SCENARIO_DID_FINISH,
            SyncableEntity.getDataDidChangeEventName(DBBookingResources.class));

        BroadcastManager.observeBroadcasts(observe,
            mBookingDataDidChangeReceiver,
            SyncableEntity.getDataDidChangeEventName(DBBooking.class));

        BroadcastManager.observeBroadcast(observe,
            SyncManager.SYNC_TASK_DID_FAIL, mSyncTaskDidFailReceiver);

        BroadcastManager.observeBroadcasts(observe,
            mDepositOrderForRefundDownloadedReceiver, DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED);

        BroadcastManager.observeBroadcasts(observe, mCalendarDateChangedReceiver, CALENDAR_DATE_CHANGED);
        // The waiver answer is sticky. An answer broadcast while this fragment is not observing is
        // still delivered once observation starts, and the receiver clears it so it is handled
        // only once.
        BroadcastManager.observeStickyBroadcast(observe,
                WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE, mCustomerDisplayWaiverInfoReceiver);
    }

    /**
     * Reports a failure only while a manual refresh is pending. Failures during background sync in
     * DEFAULT state are ignored here.
     */
    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getState() == State.REFRESHING) {
                BroadcastManager.sendBroadcast(new Intent(Module.DISPLAY_LAST_SYNC_ERROR));
            }
        }
    };

    /**
     * Reloads everything when the booking sync scenario finishes or booking resources change. The
     * calendar, the counters and the toolbar are all rebuilt.
     */
    public BroadcastReceiver mBookingSyncScenarioDidFinishReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        public void handleIntent(Context context, Intent intent) {
            reloadData();
        }
    };

    public BroadcastReceiver mBookingDataDidChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        public void handleIntent(Context context, Intent intent) {
            // A missing or zero mobileId means no single booking was named. That case, and a
            // mobileId with no local booking, fall back to a full reload. A booking that is found
            // is redrawn alone, and the waitlist and approval counts are left as they were.
            long mobileId = intent.getLongExtra("mobileId", 0L);
            if (mobileId != 0L) {
                DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, mobileId);
                if (booking != null) {
                    mBookingCalendarFragment.onBookingsChanged(Collections.singletonList(booking));
                    return;
                }
            }

            reloadData();
        }
    };

    public BroadcastReceiver mCompanyHoursDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Company hours or company settings changed. The visible hour span is recomputed, and
            // setUpTimeRangePicker rebuilds the range options, keeping the current choice when it
            // is still offered.
            if (mBookingCalendarFragment != null) {
                reloadWorkingHours();
            }

            setUpTimeRangePicker();
        }
    };

    public BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBookingCalendarFragment != null) {
                reloadData();
            }
        }
    };

    public BroadcastReceiver mBookingDataDidRefreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Ends a manual refresh. The state is reset and data reloaded only when the state is
            // not already DEFAULT, so routine refresh broadcasts do nothing here. SYNC_DID_STOP
            // also ends a refresh whether or not the sync succeeded.
            if (mBookingCalendarFragment != null && getState() != State.DEFAULT) {
                setState(State.DEFAULT);

                reloadData();
            }
        }
    };

    public BroadcastReceiver mDepositOrderForRefundDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processBookingWithDepositOrder(intent, DBBooking.DepositAction.Refund);
        }
    };

    public BroadcastReceiver mCalendarDateChangedReceiver = new ICFragment.UiThreadBroadcastReceiver() {

        public void handleIntent(Context context, Intent intent) {
            // Only a Date extra moves the calendar. A missing extra returns before anything
            // changes.
            Date date = (Date) intent.getSerializableExtra(CALENDAR_DATE);
            if (date == null) return;
            // Same four steps as the date buttons. The calendar moves, hours are recomputed for
            // the new day, the toolbar title updates, and the now-line shows if the day is today.
            mBookingCalendarFragment.goToDate(date);
            reloadWorkingHours();
            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };

    private final BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The customer display leaves the waiver screen before the answer is examined, so it
            // returns to its previous state whether the waiver was signed, declined or empty.
            if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                CustomerDisplayServer.getInstance().popState();
            }

            LogManager.logWithPrefix("FROM CD", "WaiverInfo received");
            BroadcastManager.clearStickyBroadcast(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE);

            WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY);
            // A null payload counts as no answer. The waiting dialog closes and no booking is
            // touched.
            if (waiverInfo == null) {
                if (mWaitingSignatureDialog != null) {
                    mWaitingSignatureDialog.dismiss();
                }
                return;
            }

            if (waiverInfo.isSigned()) {
                onSignedWaiver(waiverInfo);
            } else {
                onDeclineWaiver(waiverInfo);
            }
        }
    };

    /**
     * Reports the cached flag rather than querying the container view.
     */
    public boolean isBookingFormContainerVisible() {
        return mIsBookingFormContainerVisible;
    }

    /**
     * Hiding also empties the form navigation stack, so the next form starts on a fresh stack. The
     * add button is hidden while a form is open and shown again when it closes.
     */
    public void setIsBookingFormContainerVisible(boolean value) {
        if (mIsBookingFormContainerVisible == value) return;

        mIsBookingFormContainerVisible = value;

        if (value == false) {
            mBookingFormNavigation.setFragmentsAnimated(null, false);
        }

        mBookingFormContainer.setVisibility(value ? View.VISIBLE : View.GONE);

        if (value) {
            mAddBookingFAB.hide();
        } else {
            mAddBookingFAB.show();
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Each state change repaints the toolbar, so the refresh button and progress bar follow the
     * state at once.
     */
    public void setState(State newState) {
        mState = newState;

        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On re-creation the cached view is returned. Inflation, listener wiring and the fragment
        // transaction below therefore run only on the first call.
        if (view != null) return view;
        view = inflater.inflate(R.layout.fragment_booking, container, false);

        mBookingFormContainer = view.findViewById(R.id.booking_form_container);
        mDateRangeItem = view.findViewById(R.id.date_range_item);

        mAddBookingFAB = view.findViewById(R.id.add_booking_fab);
        mCheckOutButton = view.findViewById(R.id.check_out_button);
        mCheckOutBadgeTextView = view.findViewById(R.id.checkout_badge_text_view);
        mRequiresApprovalTextView = view.findViewById(R.id.appts_approval_required_text_view);
        mWaitlistButton = view.findViewById(R.id.waitlist_button);
        mRequiresApprovalButton = view.findViewById(R.id.appts_approval_required_button);
        mSettingsButton = view.findViewById(R.id.settings_button);
        mRefreshButton = view.findViewById(R.id.refresh_button);
        mRefreshProgressBar = view.findViewById(R.id.refresh_progress_bar);
        mDateBackButton = view.findViewById(R.id.date_back_button);
        mDateForwardButton = view.findViewById(R.id.date_forward_button);
        mDateCalendarButton = view.findViewById(R.id.date_calendar_button);

        mAddBookingFAB.setOnClickListener(mAddButtonOnClickListener);
        mCheckOutButton.setOnClickListener(mCheckOutButtonOnClickListener);
        mWaitlistButton.setOnClickListener(mWaitlistButtonOnClickListener);
        mRequiresApprovalButton.setOnClickListener(mRequiresApprovalOnClickListener);
        mSettingsButton.setOnClickListener(mSettingsButtonOnClickListener);
        mRefreshButton.setOnClickListener(mRefreshButtonOnClickListener);
        mDateBackButton.setOnClickListener(mDateBackButtonListener);
        mDateForwardButton.setOnClickListener(mDateForwardButtonListener);
        mDateCalendarButton.setOnClickListener(mDateCalendarButtonListener);

        // Places the calendar and form stack in their containers. replace keeps repeated
        // transactions from stacking duplicate fragments.
        FragmentManager fm = getFragmentManager();

        fm.beginTransaction().
            replace(R.id.booking_calendar_container, mBookingCalendarFragment).
            replace(R.id.booking_form_container, mBookingFormNavigation).
            commit();

        // The hour span is set before the first draw, using the calendar's current date and range.
        reloadWorkingHours();

        // The range selector is shown only on tablets. Phones keep the range that
        // setUpTimeRangePicker applies, Day when nothing else was chosen.
        if (!ICDevice.isTablet()) {
            mDateRangeItem.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Does nothing before onCreateView has found the selector. The listener is detached while
     * options are replaced, so the rebuild does not fire onFormItemValueChanged. The chosen range
     * is then pushed to the calendar directly.
     */
    private void setUpTimeRangePicker() {
        if (mDateRangeItem == null) return;

        BookingCalendarFragment.TimeRange timeRange =
            (BookingCalendarFragment.TimeRange) mDateRangeItem.getValue();

        mDateRangeItem.setListener(null);

        List<BookingCalendarFragment.TimeRange> values = BookingCalendarFragment.TimeRange.getAllAvailable();

        mDateRangeItem.setOptionsModels(values);
        mDateRangeItem.setListener(this);

        // If Week was selected and getAllAvailable still lists it, Week stays. If the selector was
        // empty or the old range is gone, Day is used.
        if (timeRange == null || !values.contains(timeRange)) {
            timeRange = BookingCalendarFragment.TimeRange.Day;
        }

        mBookingCalendarFragment.setTimeRange(timeRange);
        mDateRangeItem.setValue(timeRange);
    }

    @Override
    public void onTotalBookedPercentageCalculated(int totalScheduledTimePercentage) {
        String dayTimeRangeString;

        if (totalScheduledTimePercentage == 0) {
            dayTimeRangeString = BookingCalendarFragment.TimeRange.Day.toString();
        } else {
            dayTimeRangeString = String.format("%s (%s%% booked)",
                BookingCalendarFragment.TimeRange.Day.toString(),
                String.valueOf(totalScheduledTimePercentage));
        }

        TabLayout.Tab tab = mDateRangeItem.getTabLayout().getTabAt(0);

        // The first tab can be missing before options are set. The label is then skipped.
        if (tab == null) return;

        tab.setText(dayTimeRangeString);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadData();
    }

    @Override
    public void onActivated() {
        // Opening the module resets its badge to zero. The non-incremental flag makes the module
        // list replace its count instead of adding to it.
        super.onActivated();

        Module.Type moduleType = Module.getTypeForCompany(Module.Type.BOOKING);
        IntentBuilder.moduleBadgeCountDidChange(moduleType, 0L)
            .putExtra(ModuleListFragment.IS_INCREMENTAL, false).broadcast();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A REFRESHING state that outlived a pause is dropped if sync is stopped on return, so the
        // progress bar does not stay up.
        boolean isSyncStopped = SyncManager.getInstance().getState() == SyncManager.State.STOPPED;

        if (getState() == State.REFRESHING && isSyncStopped) {
            setState(State.DEFAULT);
        }

        // The range picker is rebuilt on every resume, so the offered ranges match the current
        // data.
        setUpTimeRangePicker();
    }

    /**
     * Computes the visible hour span. The default is 0 to 24. It narrows to business hours only
     * when the company has showOnlyBusinessHour set, working hours exist, and both ends of the
     * span are known. Slot size and dividers are applied whenever a company exists.
     */
    private void reloadWorkingHours() {
        if (mBookingCalendarFragment == null) return;

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            mBookingCalendarFragment.setTimeSlotSettings(company.timeSlotTime, company.timeSlotDividers);
        }

        float minHour = 0, maxHour = 24;

        boolean showOnlyOpenHours = company != null && company.showOnlyBusinessHour;

        if (showOnlyOpenHours) {
            DBCompanyHour workingHours;

            if ((workingHours = DBCompanyHour.getCurrentCompanyWorkingHours()) != null) {

                Date currentDate = mBookingCalendarFragment.getDateToShow();

                Pair<Date, Date> workingHour;

                // Week view asks for the span across the whole displayed week. Every other range
                // asks for the displayed day.
                if (mBookingCalendarFragment.getTimeRange() == BookingCalendarFragment.TimeRange.Week) {
                    workingHour = workingHours.getWorkingTimeForWeek(currentDate);
                } else {
                    workingHour = workingHours.getWorkingTimeForDate(currentDate);
                }

                if (workingHour.first != null && workingHour.second != null) {
                    Pair<Float, Float> minAndMaxHour =
                        getMinMaxHourFromDate(workingHour.first, workingHour.second);

                    minHour = minAndMaxHour.first;
                    maxHour = minAndMaxHour.second;
                }
            }
        }

        mBookingCalendarFragment.setMinMaxHour(minHour, maxHour);
        mBookingCalendarFragment.invalidateView();
    }

    /**
     * Turns opening and closing times into whole hours, rounding the closing hour up. 09:30 to
     * 17:15 gives 9 and 18. 09:00 to 17:00 gives 9 and 17. Opening minutes are dropped, so a
     * half-hour opening shows from the full hour.
     */
    private Pair<Float, Float> getMinMaxHourFromDate(Date min, Date max) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(min);
        float minHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(max);
        float maxHour = calendar.get(Calendar.HOUR_OF_DAY);

        if (calendar.get(Calendar.MINUTE) >= 1) {
            maxHour++;
        }

        return new Pair<>(minHour, maxHour);
    }

    /**
     * Reloads the calendar, recounts and repaints. Only the calendar reload is null-guarded;
     * invalidateView still needs the views from onCreateView.
     */
    private void reloadData() {
        if (mBookingCalendarFragment != null) mBookingCalendarFragment.reloadData();
        updateCounters();

        invalidateView();
    }

    private void updateCounters() {
        // Counts come from the status enum. The Select in getStatusCount is not used on this path.
        mWaitlistCount = DBBooking.BookingStatus.Waitlist.getBookingCount();
        mRequiresApprovalCount = DBBooking.BookingStatus.RequiresApproval.getBookingCount();
    }

    /**
     * Counts bookings with the given status that are not deleted, not cancelled and end after the
     * current instant.
     */
    private int getStatusCount(DBBooking.BookingStatus status) {
        Calendar calendar = Calendar.getInstance();

        return new Select().
            from(DBBooking.class).
            where("statusId == ?", status.getId()).
            and("isDeleted = 0").
            and("cancelDates IS NULL").
            and("endDate > ?", calendar.getTimeInMillis()).
            count();
    }

    /**
     * Must run after onCreateView, because it dereferences the toolbar views directly. The title
     * is the displayed date, abbreviated and with the year.
     */
    private void invalidateView() {
        String title = LocalizationManager.formatDate(
            mBookingCalendarFragment.getDateToShow(),
            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR
        );

        boolean isCheckOutListEmpty = mCheckOutBookings.isEmpty();
        boolean isDefaultState = getState() == State.DEFAULT;
        boolean isRefreshingState = getState() == State.REFRESHING;

        mShouldShowWaitlist = mWaitlistCount > 0;
        mShouldShowRequiresApproval = mRequiresApprovalCount > 0;

        mDateCalendarButton.setText(title);

        // INVISIBLE, unlike GONE, keeps the button's space, so the toolbar does not shift as the
        // cart fills and empties. The badge copies the button's visibility.
        mCheckOutButton.setVisibility(isCheckOutListEmpty ? View.INVISIBLE : View.VISIBLE);
        mCheckOutBadgeTextView.setVisibility(mCheckOutButton.getVisibility());
        mCheckOutBadgeTextView.setText(String.valueOf(mCheckOutBookings.size()));

        mWaitlistButton.setVisibility(mShouldShowWaitlist ? View.VISIBLE : View.INVISIBLE);
        // With two states, exactly one of the refresh button and the progress bar is visible at a
        // time.
        mRefreshButton.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);
        mRefreshProgressBar.setVisibility(isRefreshingState ? View.VISIBLE : View.GONE);
        mRequiresApprovalButton.setVisibility(mShouldShowRequiresApproval ? View.VISIBLE : View.INVISIBLE);
        mRequiresApprovalTextView.setVisibility(mShouldShowRequiresApproval ? View.VISIBLE : View.INVISIBLE);

        // With three waitlisted bookings this reads as the localized waitlist label followed by "
        // (3)".
        mWaitlistButton.setText(String.format(LocalizationManager.getString(R.string.booking_waitlist) + " (%d)", mWaitlistCount));
        mRequiresApprovalTextView.setText(String.valueOf(mRequiresApprovalCount));
    }

    /**
     * Lists the types in BookingType declaration order. mBookingCreateDialogOnClickListener maps
     * the chosen index back through that same order.
     */
    private void showNewBookingTypePicker() {
        BookingType[] bookingTypes = BookingType.values();

        CharSequence[] dialogTypesList = new CharSequence[bookingTypes.length];

        for (int i = 0; i < dialogTypesList.length; i++) {
            dialogTypesList[i] = bookingTypes[i].toString();
        }

        // Converts 20 dp to pixels for the dialog offset from the bottom-end corner. At density
        // 2.0 that is 40 px.
        float scale = getActivity().getResources().getDisplayMetrics().density;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(dialogTypesList, mBookingCreateDialogOnClickListener);

        AlertDialog alert = builder.create();

        Window window = alert.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        layoutParams.x = (int) (20 * scale);
        layoutParams.y = (int) (20 * scale);

        window.setAttributes(layoutParams);

        alert.show();
    }

    /**
     * Prepares a booking for the form. A null booking is replaced by a new one. Every call
     * attaches a fresh header, replacing any header the passed booking had, and every type except
     * block time gets the first retention type. The form title is the type's label.
     */
    private void onNewBookingTypeSelected(BookingType type, DBBooking booking) {
        DBBookingHeader bookingHeader;

        if (booking == null) {
            booking = new DBBooking();
        }

        bookingHeader = new DBBookingHeader();

        // A booking with no start gets the displayed day at the current hour, with minutes rounded
        // to the nearest slot. With 15-minute slots, 10:52 gives 52/15 = 3.47, rounded to 3, so
        // 10:45. 10:53 gives 3.53, rounded to 4, which is 60 minutes; the lenient Calendar rolls
        // that to 11:00.
        if (booking.startDate == null) {
            Calendar nowCalendar = Calendar.getInstance();

            int timeSlotIncrement = DBBooking.getTimeSlotIncrementInMinutes();
            int minutes = nowCalendar.get(Calendar.MINUTE);
            minutes = timeSlotIncrement * Math.round((float) minutes / timeSlotIncrement);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mBookingCalendarFragment.getDateToShow());
            calendar.set(Calendar.HOUR_OF_DAY, nowCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            booking.startDate = DateUtil.toSqlDate(calendar.getTime());
        }

        booking.setHeader(bookingHeader);

        if (type != BookingType.BLOCK_TIME) {
            booking.setRetentionType(DBBookingRetentionType.getFirstRetentionType());
        }

        showBookingEditingFormWithType(type, booking, type.toString());
    }

    private void showBookingEditingFormWithType(BookingType type, DBBooking booking, String title) {
        showBookingEditingFormWithType(type, booking, null, title);
    }

    /**
     * Runs a permission check, then opens the form. The form class is instantiated by reflection
     * from the BookingType, so each class needs an accessible no-argument constructor. A failure
     * is logged and no form appears.
     */
    private void showBookingEditingFormWithType(final BookingType type, final DBBooking booking, final List<DBBookingAddon> addons,
                                                final String title) {
        if (booking == null) {
            LogManager.log("Failed to edit appointment. Booking is empty.");
            ICAlertDialog.toastError("Failed to edit appointment. Booking is empty.");
            return;
        }

        // Passed as the completion of the permission check below, so the form opens only through
        // that path.
        final Callback<DBEmployee> completion = new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee employee) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BaseNewBookingFragment fragment = type.getFragmentClass().newInstance();
                            fragment.setListener(BookingFragment.this);
                            fragment.setBooking(booking);
                            fragment.getNavigationItem().setTitle(title);

                            if (addons != null) {
                                fragment.setAddonsList(addons);
                            }

                            // The new form goes on top of the navigation stack before the
                            // container is made visible.
                            mBookingFormNavigation.pushFragmentAnimated(fragment, false);

                            setIsBookingFormContainerVisible(true);

                        } catch (java.lang.InstantiationException | IllegalAccessException e) {
                            Log.e(getTag(), "Failed to create new booking form, stack trace:");

                            e.printStackTrace();
                        }
                    }
                };

                // If a dirty form is already showing, the save warning runs first and receives the
                // action to run on confirmation. Otherwise the form opens at once.
                if (isBookingFormContainerVisible() && isCurrentBookingFormDirty()) {
                    ICAlertDialog.showSaveFormWarning(action);
                } else {
                    action.run();
                }
            }
        };

        if (type == BookingType.BLOCK_TIME) {
            // request permission to change block time
            PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                389,
                R.string.enter_managers_pincode_to_change_blocktime,
                R.string.user_has_no_permissions_to_change_blocktime,
                completion,
                getFragmentManager());
        } else {
            if (booking.isSaved()) {
                // request permission to edit appointments
                PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(),
                    12,
                    R.string.enter_managers_pincode_to_edit_appts,
                    R.string.user_has_no_permissions_to_edit_appts,
                    completion,
                    getFragmentManager());

            } else {
                // request permission to add appointments
                PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(),
                    81,
                    R.string.enter_managers_pincode_to_add_appts,
                    R.string.user_has_no_permissions_to_add_appts,
                    completion,
                    getFragmentManager());
            }
        }
    }

    /**
     * Edits from the first part. A Blocked status opens the block-time form with its edit title,
     * and any other status opens the appointment form.
     */
    private void editAppointment(DBBooking booking) {
        booking = booking.getFirstPart();

        BookingType newType = booking.statusId == DBBooking.BookingStatus.Blocked.getId() ?
            BookingType.BLOCK_TIME : BookingType.BOOKING;

        showBookingEditingFormWithType(
            newType,
            booking,
            LocalizationManager.getString(
                newType == BookingType.BLOCK_TIME ? R.string.edit_block_time : R.string.edit_appointment)
        );
    }

    /**
     * Normalizes to the first part, then applies two checks. Ineligible bookings and bookings the
     * model reports as in a cart are refused with an error. Adding a booking that is already
     * present leaves the set unchanged.
     */
    private void addToCheckOut(DBBooking booking) {
        booking = booking.getFirstPart();

        if (!booking.isEligibleForCheckOut()) {
            ICAlertDialog.error(R.string.the_appointment_is_no_eligible_for_checkout);
        } else if (booking.isInCart()) {
            ICAlertDialog.error(R.string.the_appointment_already_in_the_cart);
        } else {
            mCheckOutBookings.add(booking);

            invalidateView();
        }
    }

    private void removeFromCheckOut(DBBooking booking) {
        booking = booking.getFirstPart();

        mCheckOutBookings.remove(booking);
        invalidateView();
    }

    /**
     * Collects the mobile ids of first parts into a set, so two parts of one appointment yield one
     * id. The cart is emptied and the badge hidden before the register module is activated with
     * those ids.
     */
    private void onCheckOutPressed() {
        Set<Long> checkOutBookings = new HashSet<>();

        for (DBBooking booking : mCheckOutBookings) {
            DBBooking firstPart = booking.getFirstPart();

            checkOutBookings.add(firstPart.mobileId);
        }

        mCheckOutBookings.clear();
        invalidateView();

        Module.Type posModuleType = Module.getTypeForCompany(Module.Type.REGISTER);
        IntentBuilder.activateModule(posModuleType)
            .putUserInfo("bookingMobileIds", new ArrayList<>(checkOutBookings))
            .broadcast();
    }

    /**
     * Only an existing on-hold order is resumed. The register receives its id with the payment
     * dialog turned off.
     */
    private void onResumeCheckOutPressed(DBBooking booking) {
        DBOrder order = booking.getOrder();

        if (order == null || !order.isOnHold()) return;

        invalidateView();

        Module.Type posModuleType = Module.getTypeForCompany(Module.Type.REGISTER);
        IntentBuilder.activateModule(posModuleType)
            .putUserInfo("onHoldOrderModelId", order.getId())
            .putUserInfo("showPaymentDialog", false)
            .broadcast();
    }

    private void onWaitlistPressed() {
        BookingWaitlistDialog bookingWaitlistDialog = new BookingWaitlistDialog();
        bookingWaitlistDialog.setListener(this);
        bookingWaitlistDialog.show(getFragmentManager(), bookingWaitlistDialog.getTag());
    }

    private void onRequiresApprovalPressed() {
        BookingRequiresApprovalDialog bookingRequiresApprovalDialog = new BookingRequiresApprovalDialog();
        bookingRequiresApprovalDialog.setListener(this);
        bookingRequiresApprovalDialog.show(getFragmentManager(), bookingRequiresApprovalDialog.getTag());
    }

    /**
     * Applies a status to a booking and keeps its walk-in record in step. The normal path ends
     * with an upload and a per-booking change broadcast, which mBookingDataDidChangeReceiver turns
     * into a redraw of that one booking.
     */
    private void updateBookingStatusAndReloadCalendar(final DBBooking booking, DBBooking.BookingStatus status) {

        DBBooking firstPart = booking.getFirstPart();

        // InService is delegated to booking.startService. When a walk-in record exists or can be
        // created, that call goes through the record's startService. The early return skips the
        // per-part save, upload and broadcast below.
        if (status == DBBooking.BookingStatus.InService) {
            DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(firstPart);

            if (checkIn == null) {
                checkIn = createCheckInForAppointment(firstPart);
            }

            final DBWalkInCustomer finalCheckIn = checkIn;

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    booking.startService();
                }
            };

            if (finalCheckIn != null) {
                finalCheckIn.startService(getChildFragmentManager(), action);
            } else {
                action.run();
            }

            return;
        } else if (status == DBBooking.BookingStatus.CheckedIn) {
            DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(firstPart);

            if (checkIn == null) {
                checkIn = createCheckInForAppointment(firstPart);
            }

            if (checkIn != null) {
                checkIn.saveAndNotifyChanges();
            }
        } else {
            // Any other status removes the related walk-in record.
            booking.deleteRelatedCheckIn();
        }

        // Every part gets the same status, so parts of one appointment never disagree after this
        // call.
        for (DBBooking p : booking.getAllParts()) {
            p.saveWithStatus(status);
        }

        WalkInAndBookingSyncManager.uploadBookingChanges();

        IntentBuilder
            .dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), booking.mobileId)
            .broadcast();
    }

    /**
     * Returns null when the booking has no customer or the save throws; the exception is logged.
     * Callers treat null as "no walk-in record".
     */
    private DBWalkInCustomer createCheckInForAppointment(DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) {
            return null;
        }

        DBWalkInCustomer checkIn;
        try {
            checkIn = new DBWalkInCustomer();
            checkIn.setCustomer(customer);
            checkIn.setAppointment(booking.getFirstPart());
            checkIn.saveAndNotifyChanges();

            return checkIn;
        } catch (Exception e) {
            LogManager.log(e);

            return null;
        }
    }

    /**
     * Does nothing once the fragment has no fragment manager.
     */
    private void onCancelAppointmentDialog(final DBBooking booking) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        BookingCancelAppointmentDialog cancelAppointmentDialog = new BookingCancelAppointmentDialog();
        cancelAppointmentDialog.setBooking(booking);
        cancelAppointmentDialog.setListener(this);
        cancelAppointmentDialog.show(fragmentManager, "CANCEL_APPOINTMENT");
    }

    /**
     * Offers keep, refund or charge after a booking with a deposit is cancelled. With house
     * accounts enabled, a keep button appears and does nothing. Otherwise the neutral button is
     * null and the message omits the keep option. Refund and charge both go through
     * processDeposit.
     */
    private void confirmDepositAction(final DBBooking booking) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        final Integer messageId = (company.houseAccountEnabled) ?
            R.string.deposit_action_confirmation : R.string.deposit_action_confirmation_no_keep;
        final Integer neutralButton = (company.houseAccountEnabled) ?
            R.string.app_general_keep : null;

        ICAlertDialog.confirm(
            LocalizationManager.getString(R.string.app_general_confirm),
            LocalizationManager.getString(messageId),
            neutralButton,
            R.string.app_general_refund,
            R.string.app_general_charge,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // keep deposit
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    processDeposit(booking, DBBooking.DepositAction.Refund);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    processDeposit(booking, DBBooking.DepositAction.Charge);
                }
            });
    }

    private void cancelAppointment(DBBooking booking) {
        cancelAppointment(booking, null, null);
    }

    /**
     * Posted to a Handler on the calling thread's looper, so the work runs after the current
     * callback returns. Each part takes the reason and status only when they are non-null, is
     * soft-deleted and saved without relations. The calendar reloads before the upload starts.
     */
    private void cancelAppointment(final DBBooking booking, final DBBooking.BookingStatus bookingStatus, final String reason) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                removeFromCheckOut(booking);

                booking.deleteRelatedCheckIn();

                for (DBBooking partialBooking : booking.getAllParts()) {
                    if (reason != null) {
                        partialBooking.cancellationReason = reason;
                    }

                    if (bookingStatus != null) {
                        partialBooking.statusId = bookingStatus.getId();
                    }

                    partialBooking.markAsDeleted();
                    partialBooking.saveWithoutRelations();
                }

                reloadData();
                WalkInAndBookingSyncManager.uploadBookingChanges();
            }
        });
    }

    /**
     * A charge needs no order. A refund first tries the server order id. If that order is not
     * stored locally, it is downloaded and the refund finishes from the broadcast. The mobile id
     * is tried only when the server id is invalid, and if that order is not local either, nothing
     * happens.
     */
    private void processDeposit(DBBooking booking, DBBooking.DepositAction depositAction) {
        if (depositAction == DBBooking.DepositAction.Charge) {
            processBookingWithDepositOrder(booking, null, depositAction);

            return;
        }

        if (SyncableEntity.isValidEntityId(booking.depositOrderId)) {
            DBOrder order = SyncableEntity.findById(DBOrder.class, booking.depositOrderId);

            if (order != null) {
                processBookingWithDepositOrder(booking, order, depositAction);
            } else {
                // The loading dialog stays up until processBookingWithDepositOrder(Intent)
                // dismisses it when the download result arrives.
                ICProgressDialog.loading();
                DBRegisterTask.createDownloadOrderTask(booking.depositOrderId, "booking deposit",
                    DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED);
            }
        } else if (SyncableEntity.isValidEntityId(booking.depositOrderMId)) {
            DBOrder order = SyncableEntity.findByMobileId(DBOrder.class, booking.depositOrderMId);

            if (order != null) {
                processBookingWithDepositOrder(booking, order, depositAction);
            }
        }
    }

    /**
     * Finishes a refund after a download. The loading dialog is dismissed first, so empty results
     * and unknown orders still clear it. Only the first id in the list is used, and the booking is
     * not known here, so null is passed.
     */
    private void processBookingWithDepositOrder(Intent intent, DBBooking.DepositAction depositAction) {
        ICProgressDialog.dismiss();

        ArrayList entityIds = intent.getIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS);
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }

        DBOrder order = SyncableEntity.findById(DBOrder.class, (Integer) entityIds.get(0));
        if (order == null) {
            return;
        }

        processBookingWithDepositOrder(null, order, depositAction);
    }

    /**
     * Activates the register with charge or refund details. The broadcast is sent even when
     * nothing was added, such as a charge with a null booking; the register then opens without
     * those extras.
     */
    private void processBookingWithDepositOrder(DBBooking booking, DBOrder order, DBBooking.DepositAction depositAction) {
        Module.Type posModuleType = Module.getTypeForCompany(Module.Type.REGISTER);
        ActivateModuleIntentBuilder intentBuilder = IntentBuilder.activateModule(posModuleType);

        switch (depositAction) {
            case Charge:
                if (booking != null) {
                    intentBuilder.putUserInfo("bookingWithDeposit", booking);
                }
                break;
            case Refund:
                if (order != null) {
                    intentBuilder.putUserInfo("refundOrderMobileId", order.getId());
                }
        }

        intentBuilder.broadcast();
    }

    /**
     * A booking with no recurring id has only its first part soft-deleted, along with its walk-in
     * record. A recurring series soft-deletes the first and last parts of every active booking in
     * the series inside one transaction.
     */
    private void cancelSeries(DBBooking booking) {
        booking = booking.getFirstPart();

        if (booking.reccuringId == null) {
            booking.markAsDeleted();
            booking.saveWithoutRelations();
            booking.deleteRelatedCheckIn();
            reloadData();
            return;
        }

        ActiveAndroid.beginTransaction();

        try {
            for (DBBooking b : new Select()
                .from(DBBooking.class)
                .where("cancelDates IS NULL")
                .and("isDeleted = 0")
                .and("reccuringId = ?", booking.reccuringId)
                .<DBBooking>execute()) {

                DBBooking startBooking = b.getFirstPart();
                startBooking.markAsDeleted();
                startBooking.saveWithoutRelations();

                DBBooking endBooking = b.getLastPart();

                if (endBooking != null) {
                    endBooking.markAsDeleted();
                    endBooking.saveWithoutRelations();
                }
            }

            // If an exception skips this line, the error is shown and endTransaction in finally
            // rolls back every change in the series. The calendar reloads either way.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        reloadData();
    }

    /**
     * Builds a new booking one month after the first part's start. Employee, service, customer,
     * resource and retention type come from the first part. Calendar.add clamps the day, so
     * January 31 becomes February 28, or 29 in a leap year. Price and addons come from the booking
     * that was passed in.
     */
    private void rebook(DBBooking booking) {
        DBBooking firstPart = booking.getFirstPart();

        DBBooking rebookAppointmentBooking = new DBBooking();
        DBBookingHeader rebookAppointmentHeader = new DBBookingHeader();

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(firstPart.startDate);
        calendar.add(Calendar.MONTH, 1); // 1 month ahead to the date of the original appointment

        rebookAppointmentBooking.setHeader(rebookAppointmentHeader);
        rebookAppointmentBooking.setRetentionType(firstPart.getRetentionType());
        rebookAppointmentBooking.setEmployee(firstPart.getEmployee());
        rebookAppointmentBooking.setProductService(firstPart.getProductService());
        rebookAppointmentBooking.setCustomer(firstPart.getCustomer());
        rebookAppointmentBooking.setResource(firstPart.getResource());
        rebookAppointmentBooking.startDate = new java.sql.Date(calendar.getTimeInMillis());
        rebookAppointmentBooking.price = booking.price;

        List<DBBookingAddon> addons = new ArrayList<>();
        for (DBBookingAddon addon : booking.getAddons()) {
            DBBookingAddon copyAddon = new DBBookingAddon();
            // Each copy takes the new booking's ids as they stand now, before that booking has
            // been saved.
            copyAddon.bookingId = rebookAppointmentBooking.id;
            copyAddon.bookingMobileId = rebookAppointmentBooking.mobileId;
            copyAddon.productId = addon.productId;
            copyAddon.price = addon.price;

            addons.add(copyAddon);
        }

        showBookingEditingFormWithType(BookingType.BOOKING,
            rebookAppointmentBooking, addons, LocalizationManager.getString(R.string.book));
    }

    /**
     * Declaration order is both the picker order and the index mapping in
     * mBookingCreateDialogOnClickListener. Adding a value adds a picker entry, and with a single
     * value the picker is skipped. toString returns the localized title that the picker and form
     * headers show.
     */
    public enum BookingType {
        BOOKING(R.string.book, AppointmentFragment.class),
        WAITLIST(R.string.book_waitlist, WaitlistFragment.class),
        BLOCK_TIME(R.string.book_block_time, BlockTimeFragment.class);

        private int mTitle;
        private Class<? extends BaseNewBookingFragment> mFragmentClass;

        BookingType(int title, Class<? extends BaseNewBookingFragment> fragmentClass) {
            mTitle = title;
            mFragmentClass = fragmentClass;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitle);
        }

        public Class<? extends BaseNewBookingFragment> getFragmentClass() {
            return mFragmentClass;
        }
    }

    /**
     * Menu entries for showBookingMoreOptions. ArrayAdapter displays each entry through toString,
     * which returns the localized label.
     */
    public enum BookingAction {
        CHECK_IN(R.string.booking_action_check_in),
        APPOINTMENT_STATUS(R.string.appointment_status),
        UNDO_CHECK_IN(R.string.booking_action_undo_check_in),
        CHECK_OUT(R.string.booking_action_check_out),
        ADD_TO_CHECK_OUT(R.string.booking_add_to_checkout),
        REMOVE_FROM_CHECK_OUT(R.string.booking_remove_from_checkout),
        REBOOK(R.string.booking_rebook),
        EDIT(R.string.booking_action_edit),
        CHARGE_DEPOSIT(R.string.charge_deposit),
        CANCEL(R.string.booking_action_cancel),
        CANCEL_AND_REFUND(R.string.booking_action_cancel_and_refund),
        WAIVER(R.string.booking_action_waiver),
        WAIVER_ON_DEMAND(R.string.booking_action_waiver_on_demand),
        APPOINTMENT_HISTORY(R.string.booking_action_view_history);

        private int mTitleRes;

        BookingAction(int titleRes) {
            mTitleRes = titleRes;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    private enum State {
        DEFAULT,
        REFRESHING,
    }

    /**
     * With one booking type, the picker is skipped. The three types declared above always lead to
     * the picker.
     */
    private View.OnClickListener mAddButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookingType[] bookingTypes = BookingType.values();

            if (bookingTypes.length == 1) {
                onNewBookingTypeSelected(bookingTypes[0], null);
            } else {
                showNewBookingTypePicker();
            }
        }
    };

    private View.OnClickListener mCheckOutButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCheckOutPressed();
        }
    };

    private View.OnClickListener mWaitlistButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onWaitlistPressed();
        }
    };

    private View.OnClickListener mRequiresApprovalOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRequiresApprovalPressed();
        }
    };

    private View.OnClickListener mSettingsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookingSettingsDialog bookingSettingsDialog = new BookingSettingsDialog();
            bookingSettingsDialog.getBookingSettingsFragment().setListener(BookingFragment.this);
            bookingSettingsDialog.show(getFragmentManager(), bookingSettingsDialog.getTag());
        }
    };

    /**
     * While sync is paused, the last sync error is shown instead of queuing work. The refresh
     * covers the calendar's visible min and max dates, and a missing bound stops with a toast.
     */
    private View.OnClickListener mRefreshButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Appointments refresh button pressed");

            if (mBookingCalendarFragment == null) return;

            if (SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
                BroadcastManager.sendBroadcast(new Intent(Module.DISPLAY_LAST_SYNC_ERROR));
                return;
            }

            Date minDate = mBookingCalendarFragment.getMinDate();
            Date maxDate = mBookingCalendarFragment.getMaxDate();

            if (minDate == null || maxDate == null) {
                ICAlertDialog.toastError("Start or end date is empty.");
                return;
            }

            ICSyncScenario syncScenario = ICSyncScenario.appointmentsRefreshSyncScenario(minDate, maxDate);
            // REFRESHING is set before the scenario is queued, so a finish broadcast arriving at
            // once still finds a non-DEFAULT state and resets it.
            setState(State.REFRESHING);
            SyncManager.getInstance().addSyncScenario(syncScenario);
        }
    };

    private DialogInterface.OnClickListener mBookingCreateDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the list index, matching BookingType.values() as listed by
            // showNewBookingTypePicker.
            BookingType bookingType = BookingType.values()[which];

            onNewBookingTypeSelected(bookingType, null);
        }
    };
    /**
     * Date steps follow the same order as the date-change receiver: move, recompute hours, repaint
     * the title, show the now-line.
     */
    private View.OnClickListener mDateBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBookingCalendarFragment.goDateBack();
            reloadWorkingHours();
            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };
    private View.OnClickListener mDateForwardButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBookingCalendarFragment.goDateForward();
            reloadWorkingHours();
            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };
    private View.OnClickListener mDateCalendarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the displayed date. Its negative button is replaced by a Today
            // button.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mBookingCalendarFragment.getDateToShow());

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                mCalendarDialogDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                LocalizationManager.getString(R.string.booking_today), mTodayButtonListener);

            datePickerDialog.show();
        }
    };
    private DialogInterface.OnClickListener mTodayButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the Today button jumps to the current date.
            if (DialogInterface.BUTTON_NEGATIVE != which) return;

            if (dialog instanceof DatePickerDialog) {
                ((DatePickerDialog) dialog).getDatePicker().setTag(false);
            }

            Calendar calendar = Calendar.getInstance();

            // The picker's tag is set to false before this line, so any onDateSet from this dialog
            // is ignored; the jump to today has already happened here.
            mBookingCalendarFragment.goToDate(calendar.getTime());
            reloadWorkingHours();
            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };
    private DatePickerDialog.OnDateSetListener mCalendarDialogDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Object tag = view.getTag();
            // A false tag means Today already moved the calendar. A missing or true tag lets the
            // picked date through.
            if (tag instanceof Boolean && !((Boolean) tag)) return;

            // Only year, month and day are set, so the current time of day carries over into the
            // new date.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            mBookingCalendarFragment.goToDate(calendar.getTime());
            reloadWorkingHours();
            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };

    // EVENT LISTENERS

    @Override
    public void onFormItemValueChanged(FormItem sender, Object newValue) {
        // Applies a new range to the calendar. Hours are recomputed because week and day views use
        // different spans.
        if (sender == mDateRangeItem) {
            BookingCalendarFragment.TimeRange timeRange = (BookingCalendarFragment.TimeRange) newValue;

            mBookingCalendarFragment.setTimeRange(timeRange);

            // Show settings button only for regular mode
            mSettingsButton.setVisibility(mBookingCalendarFragment.isInBoardingMode() ? View.GONE : View.VISIBLE);

            reloadWorkingHours();
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem sender) {

    }

    @Override
    public void onFormItemEndEditing(FormItem sender) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem sender, boolean visible) {

    }

    /**
     * Closes the form without saving. If the form had a start date, the calendar scrolls to that
     * hour.
     */
    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment fragment) {
        setIsBookingFormContainerVisible(false);
        mBookingCalendarFragment.invalidateView();

        Date startDate = fragment.getSelectedStartDate();

        if (startDate != null) {
            mBookingCalendarFragment.goToHour(startDate);
        }
    }

    @Override
    public void processInfoForPage(final Map<String, Object> infoForPage) {
        // Runs posted, after the current call returns. Any open popup is closed first, then the
        // keys are handled in order. A null value under booking or bookingForRebook returns from
        // the runnable and skips the later keys. A booking value goes through
        // onNewBookingTypeSelected, which gives it a fresh header.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mInfoPopup != null) {
                    mInfoPopup.dismiss();
                }

                if (infoForPage.containsKey("booking")) {
                    DBBooking booking = (DBBooking)infoForPage.get("booking");

                    if (booking == null) return;

                    BookingType newType = booking.getFirstPart().statusId == DBBooking.BookingStatus.Blocked.getId() ?
                        BookingType.BLOCK_TIME : BookingType.BOOKING;

                    onNewBookingTypeSelected(newType, booking);
                }

                if (infoForPage.containsKey("bookingForRebook")) {
                    DBBooking booking = (DBBooking)infoForPage.get("bookingForRebook");

                    if (booking == null) return;

                    rebook(booking);
                }

                if (infoForPage.containsKey("bookingForInfoPopup")) {
                    DBBooking booking = (DBBooking)infoForPage.get("bookingForInfoPopup");

                    onBookingPressed(booking);
                }
            }
        });
    }

    /**
     * Saves the form, clears its dirty flag and hides it, then updates the calendar from the saved
     * entities. Nothing after the hide runs when the form returns null or the calendar is missing.
     */
    private void proceedWithAppointmentSaving(final BaseNewBookingFragment fragment) {
        fragment.saveChanges();

        // Now we can make the form not dirty
        fragment.getForm().setDirty(false);

        setIsBookingFormContainerVisible(false);

        List<SyncableEntity> entities = fragment.getSavedEntities();

        if (entities != null && mBookingCalendarFragment != null) {
            Date selectedStartDate = fragment.getSelectedStartDate();

            if (selectedStartDate != null) {
                Date dateToShow = mBookingCalendarFragment.getDateToShow();
                // Read before goToDate, so the old displayed range can be compared with the range
                // of the new date.
                if (dateToShow == null) {
                    dateToShow = selectedStartDate;
                }

                mBookingCalendarFragment.goToDate(selectedStartDate);

                Calendar calendar = mBookingCalendarFragment.getStartOfDisplayedTimeRange(dateToShow);
                // In week view, moving from Tuesday to Thursday of the same week gives equal range
                // starts, and the saved bookings are merged in place. Moving into the next week
                // gives different starts, and only the working hours are recomputed.
                boolean isDifferentTimeRange = calendar.getTimeInMillis() !=
                    mBookingCalendarFragment.getStartOfDisplayedTimeRange(selectedStartDate).getTimeInMillis();

                if (isDifferentTimeRange) {
                    reloadWorkingHours();
                } else {
                    List<DBBooking> bookings = new ArrayList<>();

                    for (SyncableEntity model : entities) {
                        if (model instanceof DBBooking) {
                            DBBooking booking = (DBBooking) model;

                            // Waitlist bookings are left out of the calendar update.
                            if (booking.statusId == DBBooking.BookingStatus.Waitlist.getId()) {
                                continue;
                            }

                            bookings.add(booking);
                        }
                    }

                    mBookingCalendarFragment.onBookingsChanged(bookings);
                    mBookingCalendarFragment.reloadSections();
                }

                mBookingCalendarFragment.goToHour(selectedStartDate);
            }

            // Scroll position is saved before and restored after the toolbar repaint, so the
            // counter update does not move the grid.
            mBookingCalendarFragment.saveScrollState();
            updateCounters();
            invalidateView();
            mBookingCalendarFragment.restoreScrollState();

            // The deposit check looks only at the first saved entity.
            if (!entities.isEmpty()) {
                proceedWithChargingDepositIfNeeded(entities.get(0), false);
            }

            mBookingCalendarFragment.invalidateView();
        }
    }

    /**
     * forceCharge skips the booking's shouldChargeDeposit flag; the Charge deposit menu item uses
     * it. A percentage deposit of 25 on a price of 80 gives 20. A flat deposit takes
     * depositPercentage as the amount, so 15 gives 15 at any price. A zero amount or a missing
     * customer stops here.
     */
    private void proceedWithChargingDepositIfNeeded(final SyncableEntity entity, boolean forceCharge) {
        if (!(entity instanceof DBBooking)) return;

        final DBBooking booking = (DBBooking) entity;
        final DBCompany company = DBCompany.currentCompany();

        // && binds tighter than ||. The method returns when neither flag asks for a charge, or
        // when there is no company.
        if (!booking.shouldChargeDeposit && !forceCharge || company == null) {
            return;
        }

        double amount;
        final double depositAmount;

        if (company.isDepositPercentage) {
            amount = (booking.price * company.depositPercentage) / 100.0;
        } else {
            amount = company.depositPercentage;
        }

        depositAmount = amount;

        if (depositAmount == 0) return;

        DBCustomer customer = booking.getCustomer();
        if (customer == null) return;

        // The helper runs a load-money operation for the customer. Only its item-created callback
        // opens the register for the deposit. A missing phone number ends with an error.
        PrepaidAccountHelper prepaidAccountHelper = new PrepaidAccountHelper(customer,
            new PrepaidAccountHelper.EventListener() {
                @Override
                public void onCustomerPhoneMissing(DBCustomer customer) {
                    ICAlertDialog.error(R.string.deposit_no_cellphone_error);
                }

                @Override
                public void onAccountOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
                    // Nothing is broadcast once the fragment has lost its activity.
                    if (getActivity() == null) return;

                    IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                        .putUserInfo("bookingForDepositCharge", booking)
                        .putUserInfo("depositAmount", depositAmount)
                        .putUserInfo("customer", customer)
                        .putUserInfo("orderItem", orderItem).broadcast();
                }
            });

        prepaidAccountHelper.performAccountOperation(HouseAccountFragment.FormMode.LoadMoney);
    }

    @Override
    public void onDoneButtonPressed(final BaseNewBookingFragment fragment) {
        // Field validation runs first and synchronously. Booking validation then decides whether
        // the save runnable runs. Book more skips the field check.
        if (!fragment.validateItemValues()) return;

        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                proceedWithAppointmentSaving(fragment);
            }
        });
    }

    @Override
    public void onBookMoreButtonPressed(final BaseNewBookingFragment fragment) {
        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                proceedWithBookMore(fragment);
            }
        });
    }

    /**
     * Saves the form, then opens a new booking form that starts where the saved booking ends. The
     * new booking shares the saved header, retention type and customer.
     */
    private void proceedWithBookMore(BaseNewBookingFragment fragment) {
        fragment.saveChanges();

        // Now we can make the form not dirty
        fragment.getForm().setDirty(false);

        List<SyncableEntity> entities = fragment.getSavedEntities();
        if (entities == null) return;

        // The first DBBooking among the saved entities. None, or a booking with no header, stops
        // without opening a form.
        DBBooking savedBooking = (DBBooking) ListHelper.firstOrDefault(entities,
            new ListHelper.ItemDelegate<SyncableEntity, Boolean>() {
                @Override
                public Boolean getItem(SyncableEntity object) {
                    return object instanceof DBBooking;
                }
            }
        );

        if (savedBooking == null) return;

        DBBookingHeader header = savedBooking.getHeader();
        if (header == null) return;

        DBBooking booking = new DBBooking();
        booking.startDate = savedBooking.endDate;
        booking.setHeader(header);
        booking.setRetentionType(savedBooking.getRetentionType());
        booking.setCustomer(savedBooking.getCustomer());

        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.book));
        reloadData();
    }

    /**
     * Checks every form on the stack, not only the top one.
     */
    private boolean isCurrentBookingFormDirty() {
        for (ICFragment fragment : mBookingFormNavigation.getFragments()) {
            if (!(fragment instanceof FormFragment)) continue;

            FormFragment formFragment = (FormFragment) fragment;
            if (formFragment.getForm() != null && formFragment.getForm().isDirty()) return true;
        }

        return false;
    }

    @Override
    public boolean isBookingAllowedToDrag(DBBooking booking) {
        return booking.getStatus() != DBBooking.BookingStatus.CheckedOut &&
                !mCheckOutBookings.contains(booking) &&
                booking.orderMId == null;
    }

    @Override
    public void onBookingPressed(final DBBooking booking) {

        // Stops before building a popup once the fragment is detached, because the popup needs the
        // child fragment manager.
        if(!isAdded()) return;

        mInfoPopup = new BookingInfoPopup();
        mInfoPopup.setBooking(booking);
        mInfoPopup.setEventListener(new BookingInfoPopup.EventListener() {
            @Override
            public void onAccept() {
                // Counters and toolbar are recomputed after accepting, since the status change can
                // move the booking between the counted groups.
                updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.NotCheckedIn);

                updateCounters();
                invalidateView();
            }

            @Override
            public void onCheckIn() {
                // An explicit FALSE means the info or waiver is incomplete, while null counts as
                // complete. The alert's sign now sets mCheckInRequest, which tells onSignedWaiver
                // to continue this booking's check-in after signing.
                if (booking.isInfoCompleted == Boolean.FALSE) {
                    showCheckInDialogAlert(booking);
                } else {
                    showCheckInDialogConfirm(booking);
                }
            }

            @Override
            public void onStartService() {
                updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.InService);
            }

            @Override
            public void onCompleteService() {
                updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.ServiceComplete);
            }

            @Override
            public void requestSignWaiversNow(DBBooking booking) {
                requestSignWaivers(booking);
            }

            @Override
            public void onCheckOutNow() {
                // Needs a customer. The company's complete-step setting picks which status the
                // family's other same-day appointments must have. Matches are de-duplicated by
                // oneServiceUId, excluding this service and bookings already in a cart. A child's
                // two-part appointment sharing one oneServiceUId is therefore offered once.
                final DBCustomer customer = booking.getCustomer();

                if (customer == null) {
                    return;
                }

                final DBCompany company = DBCompany.currentCompany();

                boolean requireServiceComplete = company != null && company.isCompleteStepForAppointmentEnabled;
                final DBBooking.BookingStatus bookingStatus = requireServiceComplete
                    ? DBBooking.BookingStatus.ServiceComplete
                    : DBBooking.BookingStatus.InService;

                String status = requireServiceComplete ?
                    LocalizationManager.getString(R.string.completed).toLowerCase()
                    : LocalizationManager.getString(R.string.in_service_with_dash);

                final DBCustomer parentOrSelf = customer.getParentOrSelf();
                List<DBBooking> itemsForCheckout = DBBooking.getFamilyAppointments(parentOrSelf, booking.startDate, bookingStatus);

                Map<Object, DBBooking> itemsForCheckoutMap = new HashMap<>();
                for (DBBooking b : itemsForCheckout) {
                    if (!b.isInCart() && !b.oneServiceUId.equals(booking.oneServiceUId)
                            && !itemsForCheckoutMap.containsKey(b.oneServiceUId)) {
                        itemsForCheckoutMap.put(b.oneServiceUId, b);
                    }
                }

                final List<DBBooking> requiredBookingList = new ArrayList<>(itemsForCheckoutMap.values());

                // The pressed booking goes into the cart before the question. Of the two dialog
                // listeners, the first checks out without the extra bookings and the second adds
                // them before checking out.
                addToCheckOut(booking);
                if (!requiredBookingList.isEmpty()) {

                    String message = LocalizationManager.getString(R.string.multiple_checkout_appt,
                            parentOrSelf.fullName, requiredBookingList.size(), status);

                    ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_please_confirm),
                            message, R.string.app_general_no, R.string.app_general_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCheckOutPressed();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for (DBBooking b : requiredBookingList) {
                                        addToCheckOut(b);
                                    }

                                    onCheckOutPressed();
                                }
                            }
                    );
                } else {
                    onCheckOutPressed();
                }
            }

            @Override
            public void onResumeCheckout() {
                onResumeCheckOutPressed(booking);
            }

            @Override
            public void onAddToCart() {
                addToCheckOut(booking);
            }

            @Override
            public void onMoreOptionsShow() {
                showBookingMoreOptions(booking);
            }
        });
        mInfoPopup.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mInfoPopup = null;
            }
        });

        mInfoPopup.show(getChildFragmentManager(), "BookingInfo");
    }

    /**
     * Builds the option list from the status. A checked-in booking without a deposit, not in the
     * cart, gets UNDO_CHECK_IN, APPOINTMENT_STATUS, REBOOK, WAIVER, APPOINTMENT_HISTORY, EDIT,
     * WAIVER_ON_DEMAND and CANCEL. A checked-out booking gets only REBOOK, WAIVER and
     * APPOINTMENT_HISTORY. A blocked booking that is not checked out gets EDIT plus one cancel
     * entry.
     */
    private void showBookingMoreOptions(final DBBooking booking) {
        final DBCompany company = DBCompany.currentCompany();

        if (booking == null || company == null) return;

        boolean isCheckedIn = booking.statusId == DBBooking.BookingStatus.CheckedIn.getId();
        boolean isCheckedOut = booking.statusId == DBBooking.BookingStatus.CheckedOut.getId();
        boolean isBlocked = booking.statusId == DBBooking.BookingStatus.Blocked.getId();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayAdapter<BookingAction> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        if (!isBlocked) {
            if (!isCheckedOut) {
                // Add action "Charge deposit"
                boolean shouldChargeDeposit = ((booking.statusId == DBBooking.BookingStatus.NotCheckedIn.getId()) ||
                        (booking.statusId == DBBooking.BookingStatus.RequiresApproval.getId()))
                    && !booking.hasDeposit() && company.enableDeposit && company.depositPercentage != null;
                if (shouldChargeDeposit) {
                    adapter.add(BookingAction.CHARGE_DEPOSIT);
                }

                if (isCheckedIn) {
                    adapter.add(BookingAction.UNDO_CHECK_IN);
                }

                if (mCheckOutBookings.contains(booking)) {
                    adapter.add(BookingAction.REMOVE_FROM_CHECK_OUT);
                }

                adapter.add(BookingAction.APPOINTMENT_STATUS);
            }

            adapter.add(BookingAction.REBOOK);
            adapter.add(BookingAction.WAIVER);
            adapter.add(BookingAction.APPOINTMENT_HISTORY);
        }

        if (!isCheckedOut) {
            adapter.add(BookingAction.EDIT);

            if (!isBlocked) {
                adapter.add(BookingAction.WAIVER_ON_DEMAND);
            }

            // A booking with a deposit gets the cancel-and-refund label. Both cancel entries open
            // the same dialog, and the deposit question follows later in onCanceledAppointment.
            if (booking.hasDeposit()) {
                adapter.add(BookingAction.CANCEL_AND_REFUND);
            } else {
                adapter.add(BookingAction.CANCEL);
            }
        }

        builder.setTitle(booking.toString());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is read back from the adapter by index. The checks are independent
                // ifs, and each action matches at most one of them.
                BookingAction action = adapter.getItem(which);

                if (action == BookingAction.CANCEL || action == BookingAction.CANCEL_AND_REFUND) {
                    // permission 8: cancel appointments
                    if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.CANCEL_APPOINTMENTS)) {
                        onCancelAppointmentDialog(booking);
                    } else {
                        ICAlertDialog.warning(R.string.check_access_cancel_appointments);
                    }
                }

                if (action == BookingAction.EDIT) {
                    editAppointment(booking);
                }

                if (action == BookingAction.ADD_TO_CHECK_OUT) {
                    addToCheckOut(booking);
                }

                if (action == BookingAction.REBOOK) {
                    rebook(booking);
                }

                if (action == BookingAction.REMOVE_FROM_CHECK_OUT) {
                    removeFromCheckOut(booking);
                }

                if (action == BookingAction.CHECK_IN) {
                    updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.InService);
                }

                if (action == BookingAction.UNDO_CHECK_IN) {
                    updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.NotCheckedIn);
                }

                if (action == BookingAction.APPOINTMENT_STATUS) {
                    onMoreOptionsSelected(booking);
                }

                if (action == BookingAction.WAIVER) {
                    onWaiver(booking, false);
                }

                if (action == BookingAction.WAIVER_ON_DEMAND) {
                    onWaiver(booking, true);
                }

                if (action == BookingAction.APPOINTMENT_HISTORY) {
                    onAppointmentHistory(booking);
                }

                if (action == BookingAction.CHARGE_DEPOSIT) {
                    proceedWithChargingDepositIfNeeded(booking, true);
                }
            }
        });

        builder.show();
    }

    /**
     * The dialog gets the customer and booking ids. The fragment tag differs between viewing and
     * on-demand signing.
     */
    private void onWaiver(DBBooking booking, boolean isOnDemand) {
        DBCustomer customer = booking.getCustomer();

        if (customer == null) return;

        ViewWaiverDialog fragment = new ViewWaiverDialog();
        fragment.setCustomerId(customer.id);
        fragment.setBookingId(booking.id);
        fragment.setOnDemand(isOnDemand);
        fragment.show(getFragmentManager(), isOnDemand ? "WAIVER_ON_DEMAND" : "VIEW_WAIVER");
    }

    /**
     * History is looked up by the booking's oneServiceUId. Bookings without a customer open
     * nothing.
     */
    private void onAppointmentHistory(DBBooking booking) {
        if (booking.getCustomer() == null) return;

        ViewAppointmentHistoryDialog viewAppointmentHistoryDialog = new ViewAppointmentHistoryDialog();
        viewAppointmentHistoryDialog.setOneServiceId(booking.oneServiceUId);

        viewAppointmentHistoryDialog.show(getFragmentManager(), "APPOINTMENT_HISTORY");
    }

    /**
     * Lists the statuses a user may set by hand. CheckedOut and NoShow are added only when the
     * current user holds the matching permission. The chosen status is applied through
     * updateBookingStatusAndReloadCalendar.
     */
    private void onMoreOptionsSelected(final DBBooking booking) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayAdapter<DBBooking.BookingStatus> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        adapter.add(DBBooking.BookingStatus.NotCheckedIn);

        // permission 405: mark appointment as checked out
        if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_TO_CHANGES_STATUS_TO_CHECKED_OUT)) {
            adapter.add(DBBooking.BookingStatus.CheckedOut);
        }

        adapter.add(DBBooking.BookingStatus.Confirmed);
        adapter.add(DBBooking.BookingStatus.NotConfirmed);
        adapter.add(DBBooking.BookingStatus.LeftMessage);

        // permission 406: mark appointment as no-show
        if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_TO_CHANGES_STATUS_TO_NO_SHOW)) {
            adapter.add(DBBooking.BookingStatus.NoShow);
        }

        builder.setTitle(booking.toString());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBBooking.BookingStatus status = adapter.getItem(which);

                updateBookingStatusAndReloadCalendar(booking, status);
            }
        });

        builder.show();
    }

    /**
     * Starts an appointment at the tapped slot, employee and resource. A null date leaves the
     * start empty, and onNewBookingTypeSelected then fills in the rounded current time.
     */
    @Override
    public void onEmptySpaceDoubleTap(BookingCalendarFragment bookingCalendarFragment, Date date,
            DBEmployee employee, DBBookingResources selectedResources) {
        DBBooking booking = new DBBooking();
        booking.setEmployee(employee);
        booking.startDate = date == null ? null : DateUtil.toSqlDate(date);
        booking.setResource(selectedResources);

        onNewBookingTypeSelected(BookingType.BOOKING, booking);
    }

    @Override
    public void onEmployeeHeaderPressed(BookingCalendarFragment fragment, DBEmployee employee) {
        BookingTransferDialog bookingTransferDialog = new BookingTransferDialog();
        bookingTransferDialog.setEventListener(this);
        bookingTransferDialog.getTransferFragment().setSourceEmployee(employee);
        bookingTransferDialog.getTransferFragment().setDate(mBookingCalendarFragment.getMinDate());

        bookingTransferDialog.show(getFragmentManager(), "transferDialog");
    }

    /**
     * Moves the source employee's bookings in the visible range to the target employee. A booking
     * moves only when the target also offers its service. The first and last parts are reassigned
     * and saved in one transaction, and an exception shows an error and rolls the transaction
     * back.
     */
    public void onTransferEmployeeSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee) {
        List<DBProductService> targetEmployeeServiceList = new Select("DBProductService.*")
            .distinct()
            .from(DBProductService.class).join(DBEmployeeService.class)
            .on("DBProductService.id = DBEmployeeService.productId")
            .where("DBProductService.isDeleted = 0")
            .and("DBEmployeeService.isDeleted = 0")
            .and("DBEmployeeService.isEnabled = 1")
            .and("DBProductService.isService = 1")
            .and("DBEmployeeService.employeeId = ?", targetEmployee.id).execute();

        List<DBProductService> sourceEmployeeServiceList = new Select("DBProductService.*").
            from(DBProductService.class).join(DBEmployeeService.class).
            on("DBProductService.id = DBEmployeeService.productId").
            where("DBProductService.isDeleted = 0").
            and("DBEmployeeService.isDeleted = 0").
            and("DBEmployeeService.isEnabled = 1").
            and("DBProductService.isService = 1").
            and("DBEmployeeService.employeeId = ?", sourceEmployee.id).execute();

        // Create list of common services for source and target employee.
        sourceEmployeeServiceList.retainAll(targetEmployeeServiceList);

        From query = DBBooking.getBookingsInRangeSelection(
            mBookingCalendarFragment.getMinDate(),
            mBookingCalendarFragment.getMaxDate());

        query.and("DBBooking.employeeId = ?", sourceEmployee.id);

        List<DBBooking> bookings = query.execute();

        ActiveAndroid.beginTransaction();

        try {
            for (DBBooking booking : bookings) {
                DBProductService productService = booking.getProductService();

                // Bookings with no service, or a service the target does not offer, stay with the
                // source employee.
                if (productService != null && sourceEmployeeServiceList.contains(productService)) {
                    DBBooking firstBooking = booking.getFirstPart();
                    DBBooking lastBooking = booking.getLastPart();

                    firstBooking.setEmployee(targetEmployee);
                    firstBooking.markAsUpdated();
                    firstBooking.saveWithRelations();

                    if (lastBooking != null) {
                        lastBooking.setEmployee(targetEmployee);
                        lastBooking.markAsUpdated();
                        lastBooking.saveWithRelations();
                    }
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        reloadData();
    }

    @Override
    public void onWaitlistBookingSelected(DBBooking booking) {
        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.edit_appointment));
    }

    @Override
    public void onRequiresApprovalAcceptPressed(DBBooking booking) {
        java.sql.Date timeOfNewAppointment = booking.getStartDate();

        mBookingCalendarFragment.goToDate(timeOfNewAppointment);
        reloadWorkingHours();
        mBookingCalendarFragment.goToHour(timeOfNewAppointment);

        invalidateView();

        onBookingPressed(booking);
    }

    @Override
    public void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean showProvidersWorkingTodayOnly) {
        // These settings change which columns the calendar shows, so it reloads its data. Grid
        // scale only resizes the grid.
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups departmentToShow) {
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsEmployeeToShowValueChanged(DBEmployee employeeToShow) {
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsGridScaleValueChanged(int gridScale) {
        mBookingCalendarFragment.setGridScale(gridScale);
    }

    @Override
    public void onTransferSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee) {
        onTransferEmployeeSelected(sourceEmployee, targetEmployee);
    }

    @Override
    public void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason) {
        cancelAppointment(booking, status, reason);

        if (booking.hasDeposit()) {
            confirmDepositAction(booking);
        }
    }

    @Override
    public void onAppointmentPriceChanged(double price, AppointmentFragment fragment) {
        String formattedPrice = String.format(" (%s)", Money.formatCurrency(price));
        CharSequence originalTitle = fragment.getNavigationItem().getOriginalTitle();
        String title =  originalTitle.toString() + formattedPrice;

        fragment.getNavigationItem().setTitle(title);
    }

    // WAIVERS

    private void signWaiver(DBBooking booking, Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> waiverTermsMap) {
        // Server results add the unsigned once-only terms to the each-visit terms already
        // collected. A null map leaves the list as prepareWaiverTermsForRequest left it.
        if (waiverTermsMap != null) {
            prepareWaiverTermsForSign(waiverTermsMap);
        }

        // With nothing to sign, no display or popup is shown.
        if (mWaiverTermsForSign.isEmpty()) return;

        WaiverInfo waiverInfo = new WaiverInfo(booking, mWaiverTermsForSign);

        // When a customer display is available, it signs while this screen waits. The answer comes
        // back through the sticky broadcast receiver. Otherwise the in-app popup reports to this
        // fragment as its listener.
        if (DBCustomerDisplay.isAvailable()) {
            CustomerDisplayServer.getInstance().setWaiverInfo(waiverInfo);
            CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);

            showWaitingSignatureDialog();
        } else {
            WaiverPopupFragment.show(getFragmentManager(), waiverInfo, this);
        }
    }

    /**
     * Appends without clearing; prepareWaiverTermsForRequest must have cleared the list first.
     * Entries that already have a signed date are skipped, and so are term ids with no local
     * record.
     */
    private void prepareWaiverTermsForSign(Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> waiverTermsMap) {
        if (waiverTermsMap == null) {
            return;
        }

        for (Map.Entry<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> entry : waiverTermsMap.entrySet()) {
            for (SignedWaiverTermsGetTask.WaiverTerm waiverTerm : entry.getValue()) {
                if (waiverTerm.signedDate != null) continue;

                DBWaiverTerms waiverTerms = SyncableEntity.findById(DBWaiverTerms.class, waiverTerm.waiverTermId);
                if (waiverTerms != null) {
                    mWaiverTermsForSign.add(waiverTerms);
                }
            }
        }
    }

    /**
     * Clears both lists, then sorts each booking waiver's active terms. Sign-on-each-visit terms
     * are signed every time, and the rest are checked with the server first. Waivers without
     * active terms are skipped.
     */
    private void prepareWaiverTermsForRequest() {
        mWaiverTermsForSign.clear();
        mTermsIdsForRequest.clear();

        List<DBWaiver> waivers = DBWaiver.getWaivers(DBWaiver.AppliedTo.Booking);
        if (waivers == null || waivers.isEmpty()) return;

        for (DBWaiver waiver : waivers) {
            DBWaiverTerms waiverTerms = waiver.getActiveTerms();
            if (waiverTerms == null) continue;

            if (waiver.signOnEachVisit) {
                mWaiverTermsForSign.add(waiverTerms);
            } else {
                mTermsIdsForRequest.add(waiverTerms.id);
            }
        }
    }

    /**
     * Needs a booking with a customer. Any earlier query is stopped before a new one starts, so
     * only the latest answer is used.
     */
    public void requestSignWaivers(final DBBooking booking) {
        if (booking == null) return;

        final DBCustomer customer = booking.getCustomer();

        if (customer == null) return;

        if (mSignedWaiverTermsGetTask != null) {
            mSignedWaiverTermsGetTask.stop();
            mSignedWaiverTermsGetTask = null;
        }

        prepareWaiverTermsForRequest();

        // With no once-only terms there is no server query. Each-visit terms, if any, go straight
        // to signing.
        if (mTermsIdsForRequest.isEmpty()) {
            if (!mWaiverTermsForSign.isEmpty()) {
                signWaiver(booking, null);
            }
            return;
        }

        mSignedWaiverTermsGetTask = new SignedWaiverTermsGetTask(Collections.singletonList(customer.id), mTermsIdsForRequest,
                new TaskWithResultCompletionListener<Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success,
                                    String errorMessage,
                                    Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> result) {

                mSignedWaiverTermsGetTask = null;

                // Results are dropped if the view is gone, the fragment is not resumed, the task
                // failed or returned nothing. No waiver UI then appears, and mCheckInRequest keeps
                // its value.
                if (getView() == null || !isResumed() || !success || result == null) return;

                signWaiver(booking, result);
            }
        });

        mSignedWaiverTermsGetTask.execute();
    }

    /**
     * Shown when the booking's info is explicitly incomplete. Dismiss does nothing, proceed checks
     * in without a signature, and sign now records the pending check-in before requesting
     * signatures.
     */
    private void showCheckInDialogAlert(final DBBooking booking) {
        ICAlertDialog.alert(R.string.waiver_incomplete,
                R.string.booking_waiver_incomplete,
                R.string.app_general_dismiss,
                R.string.waiver_proceed_incomplete,
                R.string.waiver_sign_now,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showCheckInDialogConfirm(booking);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mCheckInRequest = booking;
                        requestSignWaivers(booking);
                    }
                });
    }

    /**
     * CheckedIn is saved before the question is asked, so answering not now still leaves the
     * booking checked in. Yes moves it to InService.
     */
    private void showCheckInDialogConfirm(final DBBooking booking) {
        updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.CheckedIn);

        ICAlertDialog.confirm(R.string.check_in_start_service,
            R.string.would_you_like_start_service, R.string.app_general_yes, R.string.not_now,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.InService);
                }
            },
            null);
    }

    @Override
    public void onSignedWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        final DBBooking booking = SyncableEntity.findByIdOrMobileId(DBBooking.class,
                waiverInfo.getEntityId(), waiverInfo.getEntityMId());
        if (booking == null) return;

        DBSignedWaiver.createForBooking(waiverInfo);
        booking.isInfoCompleted = true;
        booking.markAsUpdated();
        booking.saveWithoutRelations();

        final List<DBBooking> bookingList = booking.getAllParts();

        List<Integer> bookingIds = new ArrayList<>();
        for (DBBooking bookingPart : bookingList) {
            bookingIds.add(bookingPart.id);
        }

        // Refreshes every part from the server by id. Only on success is a change broadcast sent
        // for each part, so each is redrawn with the refreshed data.
        WalkInAndBookingSyncManager.refreshBookings(bookingIds, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                for (DBBooking bookingPart : bookingList) {
                    IntentBuilder
                            .dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), bookingPart.mobileId)
                            .broadcast();
                }
            }
        });

        // Continues a check-in that was paused for this booking's incomplete waiver, then clears
        // the request so later signings do not check in again.
        if (booking.equals(mCheckInRequest)) {
            showCheckInDialogConfirm(booking);
            mCheckInRequest = null;
        }
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        ICAlertDialog.warning(LocalizationManager.getString(R.string.booking_waiver_declined));
    }

    /**
     * The dialog cannot be closed by back or an outside tap. Only its Cancel button or an arriving
     * answer closes it. Cancel returns the customer display to its previous state only when it is
     * still on the waiver screen.
     */
    private void showWaitingSignatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.waiting_waiver_signature);
        builder.setPositiveButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                    CustomerDisplayServer.getInstance().popState();
                }
            }
        });

        mWaitingSignatureDialog = builder.create();
        mWaitingSignatureDialog.setCanceledOnTouchOutside(false);
        mWaitingSignatureDialog.setCancelable(false);
        mWaitingSignatureDialog.show();
    }
}
