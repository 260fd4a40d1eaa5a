/*
 * Shows bookings either on a calendar grid with one column per employee or resource (WeekView) or
 * on a boarding timeline (BoardingView), and turns taps, double-taps, header clicks and drags into
 * listener calls or booking updates. LoadBookingsTask reads bookings and employee schedules for
 * the shown dates. LoadSectionsTask then builds the column headers, with booked percentages, from
 * the events already placed on the grid. Both tasks run as AsyncTasks and report through a
 * Callback on the UI thread, and each new request cancels the pending one of its kind. The current
 * TimeRange picks which view is visible, whether columns are employees or resources, and whether
 * dates are bounded by day or by week. A dropped event passes through a confirm dialog, a pincode
 * permission check and schedule validation before the booking and its linked part are saved and
 * uploaded.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroups;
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
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingView;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
public class BookingCalendarFragment extends ICFragment implements
        WeekView.EventClickListener,
        WeekView.EmptyViewDoubleTapListener,
        WeekView.SectionHeaderClickListener,
        WeekView.EventDropListener,
        BoardingView.EmptyViewDoubleTapListener {

    /**
     * Column id used in resource modes for bookings with no resource, so that all such bookings
     * share the column keyed 0.
     */
    public static final int NO_RESOURCE = 0;

    /**
     * Broadcast action sent when an employee photo has downloaded; the receiver reads the
     * SECTION_ID and BITMAP extras from it.
     */
    public static final String EMPLOYEE_IMAGE_DOWNLOADED = "EMPLOYEE_IMAGE_DOWNLOADED";
    public static final String SECTION_ID = "SECTION_ID";
    public static final String BITMAP = "BITMAP";
    /**
     * Broadcast action that scrolls the grid to the column whose id is in the SECTION_ID extra.
     */
    public static final String SERVICE_PROVIDER_SELECTED = "SERVICE_PROVIDER_SELECTED";

    private WeekView mWeekView;
    private BoardingView mBoardingView;
    private ProgressBar mProgressBar;
    /**
     * Anchor date for navigation and for the date bounds. It starts at the moment the fragment is
     * created and moves by the range's day count.
     */
    private Date mDateToShow = new Date();

    /**
     * Base visible hour range. Outside Week mode, invalidateWorkingHours widens it so that events
     * and schedules lying outside it still show.
     */
    private float mMinHour = 0.0f;
    private float mMaxHour = 24.0f;
    /**
     * Slot length in minutes and the number of dividers per slot. They reach WeekView only in
     * invalidateView, and setTimeSlotSettings falls back to these defaults when given null.
     */
    private int mTimeSlotTime = 30;
    private int mTimeSlotDividers = 1;
    /**
     * Several methods read days or isResourceMode from this value, so it must be set before they
     * run; onCreateView sets it to Day.
     */
    private TimeRange mTimeRange;
    /**
     * Pending tasks are kept so that a newer request can cancel them. A cancelled AsyncTask never
     * reaches onPostExecute, so a stale result cannot overwrite a newer one.
     */
    private LoadSectionsTask mLoadSectionsTask;
    private LoadBookingsTask mReloadBookingsTask;
    /**
     * Scroller offsets captured by saveScrollState and replayed by restoreScrollState.
     */
    private int currX;
    private int currY;

    @Override
    public BookingCalendarFragment.EventListener getListener() {
        // The attached listener must implement this EventListener, otherwise the cast fails.
        // Callers still check the result for null.
        return (BookingCalendarFragment.EventListener)super.getListener();
    }

    public TimeRange getTimeRange() {
        return mTimeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        // Sections are reloaded only on the first call or when switching between employee and
        // resource columns. For example, Day to Week keeps the employee columns, Day to Resource
        // reloads, and Resource to Boarding does not reload. Dates, day count and bookings are not
        // refreshed here; invalidateView does that.
        boolean needReloadSections = mTimeRange == null || mTimeRange.isResourceMode != timeRange.isResourceMode;
        mTimeRange = timeRange;

        // The views may not exist yet when this is called before onCreateView, hence the null
        // checks; exactly one of the two views is visible.
        boolean isBoardingMode = isInBoardingMode();
        if (mWeekView != null) {
            mWeekView.setVisibility(isBoardingMode ? View.GONE : View.VISIBLE);
        }

        if (mBoardingView != null) {
            mBoardingView.setVisibility(isBoardingMode ? View.VISIBLE : View.GONE);
        }

        if (needReloadSections) {
            reloadSections();
        }
    }

    public Date getMinDate() {
        return mWeekView.getMinDate().getTime();
    }

    public Date getMaxDate() {
        return mWeekView.getMaxDate().getTime();
    }

    public Date getDateToShow() {
        return mDateToShow;
    }

    private void setDateToShow(Date date) {
        // When only providers working that day are shown, the set of columns depends on the date,
        // so the sections are rebuilt. WeekView's date bounds are not moved here; invalidateView
        // does that. mBoardingView must already exist.
        mDateToShow = date;
        if (shouldShowOnlyProvidersWorkingToday()) {
            reloadSections();
        }
        mBoardingView.setStartDate(date);
    }

    public void setMinMaxHour(float minHour, float maxHour) {
        // Only stored here; the values take effect on the next invalidateWorkingHours or
        // invalidateView.
        mMinHour = minHour;
        mMaxHour = maxHour;
    }

    public void setTimeSlotSettings(Integer slotInterval, Integer slotDividers) {
        // Stored only; they are applied to WeekView in invalidateView.
        mTimeSlotTime = slotInterval == null ? 30 : slotInterval;
        mTimeSlotDividers = slotDividers == null ? 1 : slotDividers;
    }


    //region SetupGridView
    public void setGridScale(int scaleValue) {
        // scaleValue is a percentage mapped linearly between the two dimension values, which
        // getDimension returns in pixels. For example, with a minimum of 20 and a maximum of 80 at
        // scale 50, the result is 20 + 60 / 100 × 50 = 50. Values outside 0–100 go past the
        // bounds.
        float minValueDpi = getResources().getDimension(R.dimen.booking_min_timeslot_heght);
        float maxValueDpi = getResources().getDimension(R.dimen.booking_max_timeslot_heght);

        float dpiInterval = (maxValueDpi - minValueDpi) / 100f * scaleValue;

        int newValueDpi = (int) (minValueDpi + dpiInterval);
        mWeekView.setTimeSlotHeight(newValueDpi);
    }

    //endregion


    private DateTimeInterpreter mDateTimeInterpreter = new DateTimeInterpreter() {
        // Column date labels show the short weekday, the day number and the short month in the
        // default locale, and are upper-cased in interpretDate.
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        // Hour labels use a 12-hour clock with an AM/PM marker.
        private SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        @Override
        public String interpretDate(Calendar date) {
            // A formatting failure gives an empty label instead of breaking the drawing of the
            // grid.
            try {
                return mDateFormat.format(date.getTime()).toUpperCase();
            }
            catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public String interpretTime(int hour, int minutes) {
            // Starts from the current date and time and replaces only the hour and minute; the
            // seconds are not part of the format.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            try {
                return mTimeFormat.format(calendar.getTime());
            }
            catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    };


    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters both receivers along with those of the base class, depending on
        // the observe flag.
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mImageDownloadReceiver, EMPLOYEE_IMAGE_DOWNLOADED);
        BroadcastManager.observeBroadcasts(observe, mServiceProviderSelectedReceiver, SERVICE_PROVIDER_SELECTED);
    }

    public BroadcastReceiver mServiceProviderSelectedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // -1 marks a missing extra, and such broadcasts are ignored.
            int sectionId = intent.getIntExtra(SECTION_ID, -1);
            if (sectionId == -1) {
                return;
            }

            mWeekView.scrollToSection(sectionId);
        }
    };

    public BroadcastReceiver mImageDownloadReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // The photo arrives as a Base64 string produced in startDownloadingImagesForSections
            // and is decoded back into a Bitmap here.
            int sectionId = intent.getIntExtra(SECTION_ID, -1);
            String bitmapString = intent.getStringExtra(BITMAP);
            if (sectionId == -1 || TextUtils.isEmpty(bitmapString)) {
                return;
            }

            SectionObject section = mWeekView.getSectionById(sectionId);
            byte[] decodedString = Base64.decode(bitmapString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // The column may have vanished since the download began, for example after a reload,
            // or the bytes may not decode; in either case nothing is changed. invalidate redraws
            // the headers with the new photo.
            if (section != null && bitmap != null) {
                section.setBitmap(bitmap);
                mWeekView.invalidate();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both views are inflated together; setTimeRange later hides one of them depending on the
        // mode.
        View weekView = inflater.inflate(R.layout.fragment_booking_calendar, container, false);

        mWeekView = weekView.findViewById(R.id.week_view);
        mBoardingView = weekView.findViewById(R.id.boarding_view);
        mProgressBar = weekView.findViewById(R.id.progress_bar);

        mWeekView.setShowNowLine(true);
        mWeekView.setEmptyViewDoubleTapListener(this);
        mWeekView.setOnEventClickListener(this);
        mWeekView.setSectionHeaderClickListener(this);
        mWeekView.setEventDropListener(this);
        mWeekView.setDateTimeInterpreter(mDateTimeInterpreter);

        // Applies the base hour range before any events have loaded.
        invalidateWorkingHours();

        // The adapter reads the boarding flag once, when it is created; later mode changes do not
        // update it.
        mWeekView.setEventAdapter(new ICEventAdapter(getActivity(), isInBoardingMode(), R.layout.view_booking_event));

        mBoardingView.setEmptyViewDoubleTapListener(this);
        mBoardingView.setEventClickListener(this);
        // The boarding view asks for its own date window. It uses the same cancel-then-start
        // pattern as reloadData and shares mReloadBookingsTask with it.
        mBoardingView.setEventsLoader(new BoardingView.EventsLoader() {
            @Override
            public void requestedDataLoad(Date startDate, Date endDate) {
                if (mReloadBookingsTask != null) {
                    mReloadBookingsTask.cancel(true);
                }

                mProgressBar.setVisibility(View.VISIBLE);

                Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
                    @Override
                    public void onSuccess(LoadBookingsTask object) {
                        mProgressBar.setVisibility(View.GONE);

                        // A null task object means there is nothing to show, but the progress bar
                        // is still hidden first.
                        if (object == null) return;

                        List<DBBooking> bookings = object.getBookings();
                        List<WeekViewEvent> events = new ArrayList<>();

                        for (DBBooking b: bookings) {
                            events.add(createEvent(b));
                        }
                        // Events go to the board only if boarding mode is still active when the
                        // result arrives. Otherwise they are dropped and only the sections are
                        // rebuilt.
                        if (isInBoardingMode()) {
                            mBoardingView.showEvents(events);
                        } else {
                            reloadSections();
                        }
                    }
                };

                mReloadBookingsTask = new LoadBookingsTask(callback);
                mReloadBookingsTask.execute(new LoadBookingsTask.LoadBookingsParams(startDate, endDate, getTimeRange()));
            }
        });

        // mTimeRange is still null here, so this call always triggers the first reloadSections.
        setTimeRange(TimeRange.Day);
        // The grid scale comes from settings and defaults to 50, the midpoint between the smallest
        // and largest slot heights.
        setGridScale(Settings.getInt(BookingSettingsFragment.BOOKING_CALENDAR_GREED_SCALE, 50));
        return weekView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // invalidateView returns early without a view, so it runs only here, once the view exists.
        // It sets the date bounds and starts the first booking load.
        invalidateView();

        // The jump to the current time is delayed by 500 ms, and showNowLineIfToday scrolls only
        // when the shown date is today.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNowLineIfToday();
            }
        }, 500L);
    }

    //region Datetime management methods

    public void goDateBack() {
        // The step is the range's day count: 7 in Week mode and 1 in the other modes. Only the
        // anchor date moves; invalidateView applies it to the grid.
        Date dayBack = DateUtil.addDaysToDate(getDateToShow(), -getTimeRange().days);
        setDateToShow(dayBack);
    }

    public void showNowLineIfToday() {
        // Compares only the calendar day, so any time on today's date counts.
        if (DateUtil.isOnTheSameDay(getDateToShow(), DateUtil.now())) {
            mWeekView.goToCurrentTime();
        }
    }

    public void goDateForward() {
        Date dayForward = DateUtil.addDaysToDate(getDateToShow(), getTimeRange().days);
        setDateToShow(dayForward);
    }

    public void goToDate(Date date) {
        setDateToShow(date);
    }

    public void goToHour(Date date) {
        // Only the hour is used, so 14:45 scrolls to hour 14.
        if(mWeekView == null)
            return;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        mWeekView.goToHour(hour);
    }

    //endregion

    public void reloadData() {
        // In boarding mode the board loads its own bookings through the EventsLoader, so only its
        // data is invalidated and its columns are rebuilt.
        if (isInBoardingMode()) {
            mBoardingView.invalidateData();
            reloadSections();
            return;
        }

        if(mWeekView == null)
            return;

        // Cancelling prevents an older, slower load from finishing after this one and overwriting
        // its events.
        if (mReloadBookingsTask != null) {
            mReloadBookingsTask.cancel(true);
        }

        mProgressBar.setVisibility(View.VISIBLE);

        Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
            @Override
            public void onSuccess(LoadBookingsTask object) {
                mProgressBar.setVisibility(View.GONE);

                if (object == null) return;

                List<DBBooking> bookings = object.getBookings();
                List<WeekViewEvent> events = new ArrayList<>();

                for (DBBooking b : bookings) {
                    events.add(createEvent(b));
                }

                // The order matters. Events and schedules are replaced first, then the hour range
                // is widened from them, then the sections are rebuilt. reloadSections snapshots
                // the grid's event lists when it is called, so the new lists must already be in
                // place.
                mWeekView.setEvents(events);
                mWeekView.setSchedules(object.getSchedules());
                mWeekView.invalidateEventViews();

                invalidateWorkingHours();
                reloadSections();
            }
        };

        mReloadBookingsTask = new LoadBookingsTask(callback);
        // The date window is the WeekView min/max range that invalidateView set from the anchor
        // date and range.
        mReloadBookingsTask.execute(
                new LoadBookingsTask.LoadBookingsParams(
                mWeekView.getMinDate().getTime(),
                mWeekView.getMaxDate().getTime(),
                getTimeRange())
        );
    }

    public boolean isInBoardingMode() {
        // A reference comparison on the enum. It is false while mTimeRange is null.
        return getTimeRange() == TimeRange.Boarding;
    }

    private void invalidateWorkingHours() {
        // Starts from the configured hours and only ever widens them. For example, with base 8–18,
        // an event from 07:30 to 18:15 gives a minimum of 7 (start hour, rounded down) and a
        // maximum of 19, because the end minute is not 0. The maximum is capped at 24. Week mode
        // keeps the configured hours unchanged.
        float minHour = mMinHour;
        float maxHour = mMaxHour;

        if (getTimeRange() != TimeRange.Week) {
            List<WeekViewEvent> allDayEvents = new ArrayList<>();
            allDayEvents.addAll(mWeekView.getEvents());
            allDayEvents.addAll(mWeekView.getScheduleEvents());
            for (WeekViewEvent event : allDayEvents) {
                float eventMinHour = event.getStartTime().get(Calendar.HOUR_OF_DAY);
                float eventMaxHour = event.getEndTime().get(Calendar.HOUR_OF_DAY);

                if (event.getEndTime().get(Calendar.MINUTE) != 0) {
                    eventMaxHour += 1.0f;
                }

                minHour = Math.min(minHour, eventMinHour);
                // Math.min caps the result at 24 even if an event's end hour, once bumped, would
                // exceed it.
                maxHour = Math.min(24.0f, Math.max(maxHour, eventMaxHour));
            }
        }


        mWeekView.setHoursToShow(minHour, maxHour);
    }

    private boolean shouldShowOnlyProvidersWorkingToday() {
        // Defaults to true when the setting has never been stored.
        return Settings.getBool(BookingSettingsFragment.BOOKING_SHOW_ONLY_WORKING_EMPLOYEES, true);
    }

    public void reloadSections() {
        if(mWeekView == null)
            return;

        // Per-employee percentages are computed only when one day is visible and the board is not
        // active, that is in Day or Resource mode. Resource columns never take the percentage
        // path.
        boolean showEmployeePercentage = mWeekView.getNumberOfVisibleDays() == 1 && !isInBoardingMode();
        // These lists are handed to the task as they are and read on the background thread, so
        // they reflect whatever events the grid holds at this moment.
        List<WeekViewEvent> scheduleEvents = mWeekView.getScheduleEvents();
        List<WeekViewEvent> bookingEvents = mWeekView.getEvents();

        if (mLoadSectionsTask != null) {
            mLoadSectionsTask.cancel(true);
        }

        Callback<LoadSectionsTask> callback = new Callback<LoadSectionsTask>() {
            @Override
            public void onSuccess(LoadSectionsTask object) {
                if (object == null) return;

                List<SectionObject> sections = object.getSections();
                // The mode is checked again when the result arrives, so a mode change during
                // loading routes the sections to the view that is current at that time.
                if (isInBoardingMode()) {
                    mBoardingView.setSections(sections);
                } else {
                    // If no schedule time was counted, the ratio is 0/0, which gives NaN, and
                    // Math.round turns that into 0.
                    int percentage = object.getTotalBookedPercentage();
                    startDownloadingImagesForSections(sections);
                    mWeekView.setSections(sections);
                    mWeekView.invalidate();

                    if (getListener() != null) {
                        getListener().onTotalBookedPercentageCalculated(percentage);
                    }
                }
            }
        };

        mLoadSectionsTask = new LoadSectionsTask(callback, scheduleEvents, bookingEvents);

        Date dateToShow = getDateToShow();

        // These are day bounds, or week bounds in Week mode, computed from the anchor date rather
        // than taken from WeekView.
        Date minDate = getStartOfDisplayedTimeRange(dateToShow).getTime();
        Date maxDate = getEndOfDisplayedTimeRange(dateToShow).getTime();

        Calendar weekViewMinDate = mWeekView.getMinDate();
        // A null date turns off the per-employee percentage labels in LoadSectionsTask.
        Date scheduleDate = weekViewMinDate == null ? null : weekViewMinDate.getTime();

        mLoadSectionsTask.execute(
                new LoadSectionsTask.LoadSectionsParams(
                        minDate,
                        maxDate,
                        getTimeRange(),
                        scheduleDate,
                        showEmployeePercentage,
                        shouldShowOnlyProvidersWorkingToday()
                )
        );
    }

    private void startDownloadingImagesForSections(List<SectionObject> sections) {
        // In resource modes the column ids are resource ids, so there are no employee photos to
        // fetch.
        if (getTimeRange().isResourceMode) {
            return;
        }
        for (final SectionObject section: sections) {
            // Each column id is looked up as an employee on the calling thread, and columns
            // without an image URL are skipped.
            final DBEmployee employee = DBEmployee.findById(DBEmployee.class, section.getId());
            if (employee != null && !TextUtils.isEmpty(employee.imageUrl)) {
                ImageLoadingManager.getImageLoader().get(employee.imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can first call back with no bitmap when the image
                        // is not cached; only a real bitmap is passed on.
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap == null) {
                            return;
                        }
                        // The bitmap is sent as a Base64 broadcast instead of being set directly.
                        // The receiver looks the column up by id when the broadcast arrives, so a
                        // reloaded column list still gets the photo.
                        Intent intent = new Intent(EMPLOYEE_IMAGE_DOWNLOADED);
                        intent.putExtra(SECTION_ID, section.getId());
                        intent.putExtra(BITMAP, AssetManager.toBase64(bitmap));
                        BroadcastManager.sendBroadcast(intent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do nothing
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending section load so that its callback never runs against a destroyed
        // view.
        if (mLoadSectionsTask != null) {
            mLoadSectionsTask.cancel(true);
            mLoadSectionsTask = null;
        }
    }

    public Calendar getStartOfDisplayedTimeRange(Date date){
        // Every mode except Week is bounded to the single day containing the date.
        Calendar startOfRange = Calendar.getInstance();
        startOfRange.setTime(DateUtil.beginningOfDay(date));
        if(TimeRange.Week == getTimeRange()) {
            startOfRange.setTime(DateUtil.beginningOfWeek(date));
        }

        return startOfRange;
    }

    public Calendar getEndOfDisplayedTimeRange(Date date){
        // Mirrors getStartOfDisplayedTimeRange: end of day, or end of week in Week mode.
        Calendar endOfRange = Calendar.getInstance();
        endOfRange.setTime(DateUtil.endOfDay(date));
        if(TimeRange.Week == getTimeRange()) {
            endOfRange.setTime(DateUtil.endOfWeek(date));
        }

        return endOfRange;
    }

    public void invalidateView() {
        // Everything here is derived from the anchor date and the range. The bounds must be set
        // before reloadData, because reloadData reads them back from WeekView for the query.
        if (getView() == null) return;

        mWeekView.stopScrolling();
        mWeekView.setMinDate(null);
        mWeekView.setMaxDate(null);
        Date startDate = getDateToShow();

        mWeekView.setMinDate(getStartOfDisplayedTimeRange(startDate));
        mWeekView.setMaxDate(getEndOfDisplayedTimeRange(startDate));
        mWeekView.setTimeSlotInterval(mTimeSlotTime);
        mWeekView.setTimeSlotDividers(mTimeSlotDividers);
        invalidateWorkingHours();

        // The visible day count comes from the range: 7 in Week mode, 1 otherwise.
        mWeekView.setNumberOfVisibleDays(getTimeRange().days);
        reloadData();
    }

    public void saveScrollState() {
        // Stops any fling first so that the offsets saved are final positions.
        mWeekView.stopScrolling();
        currX = mWeekView.getScroller().getCurrX();
        currY = mWeekView.getScroller().getCurrY();
    }

    public void restoreScrollState() {
        // Scrolls from the origin by the saved offsets with zero duration, so the saved position
        // is restored at once.
        mWeekView.getScroller().startScroll(0, 0, currX, currY, 0);
    }

    private WeekViewEvent createEvent(final DBBooking booking) {
        // Draggability is decided by the listener each time it is asked, and is false when no
        // listener is attached. The draggable flag set in bindEvent is stored on the event as
        // well.
        WeekViewEvent event = new WeekViewEvent(booking) {
            @Override
            public boolean isDraggable() {
                return getListener() != null && getListener().isBookingAllowedToDrag(booking);
            }
        };
        bindEvent(event, booking);
        return event;
    }

    //region notifying listener

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // The event id is the booking id set in bindEvent, so the booking is read fresh from the
        // database rather than taken from the event data.
        DBBooking booking = DBBooking.load(DBBooking.class, event.getId());
        notifyListenerBookingPressed(booking);
    }

    private void notifyListenerBookingPressed(DBBooking booking) {
        if (getListener() != null) {
            getListener().onBookingPressed(booking);
        }
    }

    private void notifyListenerEmptySpaceDoubleTap(Date date, DBEmployee employee, DBBookingResources resource) {
        if (getListener() != null) {
            getListener().onEmptySpaceDoubleTap(this, date, employee, resource);
        }
    }

    private void notifyListenerEmployeeHeaderClicked(DBEmployee employee) {
        if (getListener() != null) {
            getListener().onEmployeeHeaderPressed(this, employee);
        }
    }

    @Override
    public void onEmptyViewDoubleTap(int sectionId, Calendar date) {
        // The tapped column id is read as a resource id in resource modes and as an employee id
        // otherwise; the other argument passed to the listener is null.
        boolean isResourceMode = getTimeRange().isResourceMode;

        DBEmployee employee = isResourceMode ? null : DBEmployee.findById(DBEmployee.class, sectionId);
        DBBookingResources resource = isResourceMode ? DBBookingResources.findById(DBBookingResources.class, sectionId) : null;

        notifyListenerEmptySpaceDoubleTap(date.getTime(), employee, resource);
    }

    @Override
    public void onSectionHeaderClicked(int sectionId) {
        // Header clicks count only in Day mode with more than one column.
        if (mTimeRange != TimeRange.Day || mWeekView.getSections().size() <= 1) {
            return;
        }

        DBEmployee employee = new Select().from(DBEmployee.class)
                .where("id = ?", sectionId)
                .executeSingle();

        if (employee != null) {
            notifyListenerEmployeeHeaderClicked(employee);
        }
    }

    //endregion


    //region draggin events

    @Override
    public void onEventDrop(WeekViewEvent event, int newSectionId, final Calendar newStartDate) {
        // Looked up by the "_id" field using the event id. A booking that is missing or has no
        // start or end is not moved, and the grid is redrawn from its unchanged events.
        final DBBooking booking = DBBooking.findByField(DBBooking.class, "_id", event.getId());

        // additional check that booking is valid for dragging
        if (booking == null || booking.startDate == null || booking.endDate == null) {
            mWeekView.postInvalidate();
            return;
        }

        booking.removeFromCache();

        // Both links start from the booking's current values, and only the one matching the mode
        // is replaced. The result is also copied onto the linked part below.
        DBEmployee newEmployee = booking.getEmployee();
        DBBookingResources newBookingResource = booking.getResource();

        // A drop onto a column that matches no resource or employee aborts the move and redraws
        // the grid.
        if (getTimeRange().isResourceMode)  {
            newBookingResource = DBBookingResources.findById(DBBookingResources.class, newSectionId);
            if (newBookingResource == null) {
                mWeekView.postInvalidate();
                return;
            } else {
                booking.setResource(newBookingResource);
            }
        }
        else {
            DBEmployee employee = DBEmployee.findById(DBEmployee.class, newSectionId);

            if (employee == null ) {
                mWeekView.postInvalidate();
                return;
            }

            newEmployee = employee;
            booking.setEmployee(newEmployee);
        }

        final DBBookingResources finalNewBookingResource = newBookingResource;
        final DBEmployee finalNewEmployee = newEmployee;

        // The new end keeps the booking's duration. For example, a 60-minute booking dropped at
        // 10:00 becomes 10:00–11:00.
        java.sql.Date startDate = new java.sql.Date(newStartDate.getTimeInMillis());
        java.sql.Date endDate = new java.sql.Date(newStartDate.getTimeInMillis() + booking.getDurationTime());

        // A booking can have linked parts. At most one linked part moves with it: the first part
        // when the dragged booking is not the first, otherwise a different last part. Only one of
        // the two branches below runs.
        final DBBooking firstPart = booking.getFirstPart();
        final DBBooking lastPart = booking.getLastPart();

        if (!booking.equals(firstPart)) {
            firstPart.removeFromCache();

            firstPart.setEmployee(finalNewEmployee);
            firstPart.setResource(finalNewBookingResource);

            long oldFirstPartDuration = firstPart.getDurationTime();
            // The gap is taken from the booking's old start, which is why setTimeInterval on the
            // booking runs only after this block. For example, first part 09:00–09:30 and this
            // part at 10:00 give a 30-minute gap; a drop at 13:00 moves the first part to
            // 12:00–12:30.
            long gapTime = booking.startDate.getTime() - firstPart.endDate.getTime();
            long end = startDate.getTime() - gapTime;

            java.sql.Date partStartDate = new java.sql.Date(end - oldFirstPartDuration);
            java.sql.Date partEndDate = new java.sql.Date(end);

            firstPart.setTimeInterval(partStartDate, partEndDate);
        }
        else if (lastPart != null && !booking.equals(lastPart)) {
            lastPart.removeFromCache();

            lastPart.setEmployee(finalNewEmployee);
            lastPart.setResource(finalNewBookingResource);

            // Here firstPart is the dragged booking itself, so the gap is measured from its old
            // end. For example, a booking at 09:00–09:30 and a last part at 10:00–10:45, dropped
            // at 13:00, put the last part at 14:00–14:45.
            long gapTime = lastPart.startDate.getTime() - firstPart.endDate.getTime();
            long oldLastPartDuration = lastPart.getDurationTime();
            long start = endDate.getTime() + gapTime;

            java.sql.Date partStartDate = new java.sql.Date(start);
            java.sql.Date partEndDate = new java.sql.Date(start + oldLastPartDuration);

            lastPart.setTimeInterval(partStartDate, partEndDate);
        }

        // Runs after the linked part's times have been computed, because those computations read
        // the booking's old dates.
        booking.setTimeInterval(startDate, endDate);

        // Nothing is written to the database until this runs. It saves the booking and any moved
        // part, updates a walk-in customer that refers to this booking, queues the upload and
        // refreshes the grid.
        final Runnable completion = new Runnable() {
            @Override
            public void run() {

                booking.markAsUpdated();
                booking.saveWithRelations();
                List<DBBooking> updatedBookings = new ArrayList<>();
                updatedBookings.add(booking);

                if (!booking.equals(firstPart)) {
                    firstPart.markAsUpdated();
                    firstPart.saveWithRelations();
                    updatedBookings.add(firstPart);
                }
                else if (lastPart != null && !booking.equals(lastPart)) {
                    lastPart.markAsUpdated();
                    lastPart.saveWithRelations();
                    updatedBookings.add(lastPart);
                }

                DBWalkInCustomer walkInCustomer = DBWalkInCustomer.findWithAppointment(booking);

                // A walk-in customer pointing to this booking gets the updated booking set and is
                // saved with change notification.
                if (walkInCustomer != null) {
                    walkInCustomer.setAppointment(booking);
                    walkInCustomer.markAsUpdated();
                    walkInCustomer.saveAndNotifyChanges();
                }

                WalkInAndBookingSyncManager.uploadBookingChanges();

                // onBookingsChanged rebinds the moved events. reloadSections then recomputes the
                // columns and percentages from the new times.
                BookingCalendarFragment.this.onBookingsChanged(updatedBookings);
                reloadSections();
                mWeekView.postInvalidate();
            }
        };

        // Runs once the permission dialog succeeds. The employee it receives is not used; it
        // validates the new time and either completes the move or shows warnings.
        Callback<DBEmployee> changeDateCallback = new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee managerEmployee) {

                try {
                    ArrayList<String> validationErrors = new ArrayList<>();

                    // The booking's dates already hold the dropped position here, so this tests
                    // whether the new start lies in the past.
                    if (booking.startDate.getTime() < DateUtil.timeInMillis()) {
                        validationErrors.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
                    }

                    // The schedule check uses the booking's employee id in every mode, including
                    // resource mode.
                    boolean isEmployeeWorkingInThisTime = isEmployeeWorking(booking);
                    if (!isEmployeeWorkingInThisTime) {
                        validationErrors.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
                    }

                    if (!validationErrors.isEmpty()) {
                        // Both warnings are joined into one exception, which also records whether
                        // the schedule check failed so that the OK handler knows whether a second
                        // permission is needed.
                        throw AppointmentFragment.BookingValidationException.createFormattedException(
                                validationErrors, isEmployeeWorkingInThisTime);
                    }

                    completion.run();

                } catch (final AppointmentFragment.BookingValidationException bve) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_general_warning)
                            .setMessage(bve.getMessage())
                            .setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mWeekView.invalidate();
                                    dialog.cancel();
                                }
                             })
                             .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A past-time warning alone is overridden by OK. A schedule
                                    // problem needs a further pincode permission before the save
                                    // goes ahead.
                                    if (!bve.isEmployeeWorking()) {
                                        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                                                390,
                                                R.string.enter_managers_pincode_to_save_appt_with_not_scheduled_employee,
                                                R.string.user_has_no_permissions_to_save_appt_with_not_scheduled_employee,
                                                new Callback<DBEmployee>() {
                                            @Override
                                            public void onSuccess(DBEmployee object) {
                                                // The save is posted to the grid's message queue so
                                                // that it runs on the UI thread after the dialog's
                                                // handler returns.
                                                mWeekView.post(completion);
                                            }
                                        }, getFragmentManager());
                                    } else {
                                        mWeekView.post(completion);
                                    }
                                }
                            })
                            .show();
                }
            }
        };

        // The confirm dialog comes first. Cancel only redraws, so the grid shows the booking's
        // stored events again.
        ICAlertDialog.confirm(R.string.move_appointment, null, R.string.app_general_cancel, R.string.app_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWeekView.invalidate();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The status is read from firstPart, which is the dragged booking itself when it
                // is the first part. Blocked time and ordinary appointments are gated by different
                // permission ids.
                if (firstPart.statusId == DBBooking.BookingStatus.Blocked.getId()) {
                    PincodeDialog.runActionWithPermission(
                            DBEmployee.getCurrentUser(),
                            389,
                            R.string.enter_managers_pincode_to_change_blocktime,
                            R.string.user_has_no_permissions_to_change_blocktime,
                            changeDateCallback,
                            getFragmentManager());
                } else {
                    PincodeDialog.runActionWithPermission(
                            DBEmployee.getCurrentUser(),
                            12,
                            R.string.enter_managers_pincode_to_edit_appts,
                            R.string.user_has_no_permissions_to_edit_appts,
                            changeDateCallback,
                            getFragmentManager());
                }
            }
        });
    }

    //endregion

    //region helpers

    public void bindEvent(WeekViewEvent event, DBBooking booking) {
        // The column is the employee in employee modes and the resource in resource modes, with a
        // null resource mapped to NO_RESOURCE.
        Integer sectionId = booking.employeeId;
        if (getTimeRange().isResourceMode) {
            sectionId = booking.bookingResourceId == null ? NO_RESOURCE : booking.bookingResourceId;
        }

        DBBookingRetentionType retentionType = booking.getRetentionType();
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        startTime.setTime(booking.startDate);
        endTime.setTime(booking.endDate);

        // With no retention type, the retention colour is transparent.
        int colorFromRetentionType = retentionType != null ? retentionType.bookingColor() : Color.TRANSPARENT;
        int colorFromStatus = booking.getStatusColor();

        DBCompany company = DBCompany.currentCompany();


        // Company settings pick the colour sources. The fill uses the status colour only when its
        // source is Status, otherwise the retention colour. The border uses the retention colour
        // only when its source is RetentionType, otherwise the status colour. With no current
        // company, the fill is the retention colour and the border the status colour.
        int fillColor = company != null && company.getBookingColorSource() == DBCompany.BookingColorSource.Status ? colorFromStatus : colorFromRetentionType;
        int borderColor = company != null && company.getBookingBorderColorSource() == DBCompany.BookingColorSource.RetentionType ? colorFromRetentionType : colorFromStatus;

        event.setSectionId(sectionId);
        event.setId(booking.getId());
        event.setName(booking.toString());
        event.setStartTime(startTime);
        event.setEndTime(endTime);
        event.setColor(fillColor);
        event.setBorderColor(borderColor);
        event.setFrameColor(booking.getStatusColor());
        // Checked-out bookings are flagged as not draggable.
        event.setDraggable(booking.getStatus() != DBBooking.BookingStatus.CheckedOut);

        mWeekView.invalidateEventView(event);

        // ICEventAdapter.bindView casts this data to DBBooking, so every event rendered through
        // the adapter must carry its booking here.
        event.setData(booking);
    }

    public static boolean isEmployeeWorking(DBBooking booking) {
        // The booking is treated as inside the schedule when some non-deleted schedule of the
        // current company for this employee covers the booking's start to end and, if the schedule
        // has a lunch, the booking lies wholly before or wholly after it. For example, with a
        // schedule of 9–17 and lunch 12–13, a booking at 11:00–11:45 passes and one at 11:30–12:30
        // fails.
        java.sql.Date startDate = booking.startDate;
        java.sql.Date endDate = booking.endDate;
        int processTimeDuration = booking.getProcessTimeDuration();
        int finishTimeDuration = booking.getFinishTimeDuration();
        int employeeId = booking.employeeId;

        DBEmployeeService service = booking.getEmployeeService();
        // A booking without an employee service is always treated as not working.
        if (service == null) {
            return false;
        }

        boolean simpleIntervalCorrected =
            new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                        startDate.getTime(), endDate.getTime(), startDate.getTime(), endDate.getTime())
                .and("start <= ?", startDate.getTime())
                .and("end >= ?", endDate.getTime())
                .and("employeeId = ?", employeeId)
                .count() > 0;

        // Without extended time, or when the main interval already fails, the first result stands.
        // Otherwise only the second query decides.
        if (!service.hasExtendedTime() || !simpleIntervalCorrected) {
            return simpleIntervalCorrected;
        }

        // the finish time interval follows the process time after the booking end
        Date endDateWithProcessTime = DateUtil.addMinutesToDate(endDate, processTimeDuration);
        // For example, a booking ending at 15:00 with 20 minutes of process time and 15 of finish
        // time needs a schedule that starts by 15:20 and ends no earlier than 15:35. The lunch
        // clause still tests the booking's own start and end.
        Date endDateWithFinishTime = DateUtil.addMinutesToDate(endDateWithProcessTime, finishTimeDuration);

        boolean finishTimeIntervalCorrected =
            new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                        startDate.getTime(), endDate.getTime(), startDate.getTime(), endDate.getTime())
                .and("start <= ?", endDateWithProcessTime.getTime())
                .and("end >= ?", endDateWithFinishTime.getTime())
                .and("employeeId = ?", employeeId)
                .count() > 0;

        return finishTimeIntervalCorrected;
    }

    public void onBookingsChanged(List<DBBooking> bookings) {
        if(mWeekView == null)
            return;

        // On the board, existing events are rebound and their views recycled in place. Only newly
        // created events are passed to showEvents.
        if (isInBoardingMode()) {
            List<WeekViewEvent> events = new ArrayList<>();
            for (DBBooking booking: bookings) {
                WeekViewEvent event = mBoardingView.findEvent(booking.getId());
                if (event == null) {
                    event = createEvent(booking);
                    events.add(event);
                } else {
                    bindEvent(event, booking);
                    mBoardingView.recycleEventView(event.getId());
                }
            }
            mBoardingView.showEvents(events);
            return;
        }

        // The grid's own list is extended in place and set back. A newly created event is bound
        // twice, once in createEvent and once here, with the same result.
        List<WeekViewEvent> events = mWeekView.getEvents();

        for (DBBooking booking: bookings) {
            WeekViewEvent event = mWeekView.getEventById(booking.getId());
            if (event == null) {
                event = createEvent(booking);
                events.add(event);
            }
            bindEvent(event, booking);
        }

        mWeekView.setEvents(events);

        // Recomputed because the moved or new bookings may lie outside the current hour range.
        invalidateWorkingHours();

        mWeekView.invalidate();
    }

    //endregion

    public enum TimeRange {
        /**
         * days is both the navigation step and the visible day count. isResourceMode switches the
         * columns to resources and skips the loading of employee schedules.
         */
        Day (1, R.string.booking_day,    false),
        Week(7, R.string.booking_week,   false),
        /**
         * Resource and Boarding exclude each other: Resource is offered only when the boarding
         * setting is off, and Boarding only when it is on.
         */
        Resource(1, R.string.booking_resource, true) {@Override public boolean isAvailable() {return !Boarding.isAvailable();}},
        Boarding(1, R.string.booking_boarding, true) {
            @Override public boolean isAvailable() {return Settings.getBool(Settings.BOOKING_BOARDING_MODE);}
        };

        public final int days;
        public final int titleResId;
        public final boolean isResourceMode;

        TimeRange(int days, int titleResId, boolean isResourceMode) {
            this.days = days;
            this.titleResId = titleResId;
            this.isResourceMode = isResourceMode;
        }

        @Override
        public String toString() {
            // The localized title is what a list of ranges shows for each entry.
            return LocalizationManager.getString(titleResId);
        }

        public static List<TimeRange> getAllAvailable() {
            // Keeps declaration order, so the result is Day and Week followed by either Resource
            // or Boarding.
            List<TimeRange> availableTiems = new ArrayList<>();
            for (TimeRange t: TimeRange.values()) {
                if (t.isAvailable()) {
                    availableTiems.add(t);
                }
            }

            return availableTiems;
        }

        public boolean isAvailable() {
            return true;
        }
    }

    private static class EventViewHolder {
        /**
         * Cached child views of one event layout, stored in the view's tag by ICEventAdapter so
         * that each recycled view looks them up only once.
         */
        final TextView customerNameTextView;
        final TextView serviceTextView;
        final TextView customFieldsTextView;
        final View bookingTypeView;
        final MaterialGlyphView statusIconView;
        final MaterialGlyphView employeePreferenceIconView;
        final MaterialGlyphView warningIconView;
        final MaterialGlyphView onlineBookingIconView;
        final MaterialGlyphView depositIconView;
        final RelativeLayout eventLayout;

        public EventViewHolder(View view) {
            customerNameTextView = view.findViewById(R.id.customer_name_text_view);
            serviceTextView = view.findViewById(R.id.service_text_view);
            customFieldsTextView = view.findViewById(R.id.accessory_text_view);
            bookingTypeView = view.findViewById(R.id.booking_type_view);
            statusIconView = view.findViewById(R.id.status_icon_view);
            employeePreferenceIconView = view.findViewById(R.id.employee_preference_icon_view);
            warningIconView = view.findViewById(R.id.warning_icon_view);
            onlineBookingIconView = view.findViewById(R.id.online_booking_icon);
            depositIconView = view.findViewById(R.id.deposit_icon);
            eventLayout = view.findViewById(R.id.event_layout);
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Host callbacks. isBookingAllowedToDrag is consulted by the events made in createEvent,
         * and the percentage callback receives LoadSectionsTask's total for all columns.
         */
        void onEmptySpaceDoubleTap(BookingCalendarFragment sender, Date date, DBEmployee employee, DBBookingResources resource);

        void onEmployeeHeaderPressed(BookingCalendarFragment sender, DBEmployee employee);

        void onBookingPressed(DBBooking booking);

        boolean isBookingAllowedToDrag(DBBooking booking);

        void onTotalBookedPercentageCalculated(int totalBookedPercentage);
    }

    private static class LoadSectionsTask extends AsyncTask<LoadSectionsTask.LoadSectionsParams, Void, List<SectionObject>> {

        private final Callback<LoadSectionsTask> mCallback;
        private final List<WeekViewEvent> mScheduleEvents;
        private final List<WeekViewEvent> mBookingEvents;

        /**
         * Running totals filled while doInBackground maps the employees, and read through
         * getTotalBookedPercentage after the task completes.
         */
        private long mTotalScheduledTime = 0;
        private long mTotalBookedTime = 0;

        private List<SectionObject> mSections;

        private LoadSectionsTask(Callback<LoadSectionsTask> callback,
                                 List<WeekViewEvent> scheduleEvents,
                                 List<WeekViewEvent> bookingEvents) {
            mCallback = callback;
            mScheduleEvents = scheduleEvents;
            mBookingEvents = bookingEvents;
        }

        public int getTotalBookedPercentage() {
            // For example, 360 booked minutes out of 480 scheduled gives 75. With no scheduled
            // time, 0/0 gives NaN, which rounds to 0.
            return Math.round(((float)mTotalBookedTime / (float) mTotalScheduledTime) * 100.0f);
        }

        public List<SectionObject> getSections() {
            return mSections;
        }

        public static class LoadSectionsParams extends LoadBookingsTask.LoadBookingsParams {
            /**
             * Adds the schedule date and the two display flags to the booking query parameters, so
             * that both tasks share the date and range fields.
             */
            public final Date scheduleStartDate;
            public final boolean shouldShowOnlyProvidersWorkingToday;
            public final boolean showEmployeeBookedPercentage;

            LoadSectionsParams(Date minDate, Date maxDate,
                                      TimeRange timeRange,
                                      Date scheduleStartDate,
                                      boolean showEmployeeBookedPercentage,
                                      boolean shouldShowOnlyProvidersWorkingToday) {
                super(minDate, maxDate, timeRange);
                this.scheduleStartDate = scheduleStartDate;
                this.shouldShowOnlyProvidersWorkingToday = shouldShowOnlyProvidersWorkingToday;
                this.showEmployeeBookedPercentage = showEmployeeBookedPercentage;
            }
        }

        @Override
        protected List<SectionObject> doInBackground(LoadSectionsParams ... args) {
            // Without parameters the task yields null sections, and the callback then passes null
            // on as the section list.
            if (args == null || args.length == 0) return null;

            final LoadSectionsParams params = args[0];
            // A single employee chosen in the settings wins over a chosen department; the
            // department is read only when no employee is set.
            DBEmployee employee = Settings.getEntity(BookingSettingsFragment.BOOKING_SHOW_EMPLOYEE, DBEmployee.class);
            DBBookingGroups group = employee == null ? Settings.getEntity(BookingSettingsFragment.BOOKING_SHOW_DEPARTMENT, DBBookingGroups.class) : null;
            boolean isResourceMode = params.timeRange.isResourceMode;
            // The working-that-day filter applies only when no single employee is pinned.
            boolean shouldShowOnlyProviderWorkingToday = employee == null && params.shouldShowOnlyProvidersWorkingToday;

            List<? extends SyncableEntity> salesPersons =  isResourceMode
                    ? DBBookingResources.getResources()
                    : DBEmployee.getSalesPersons(params.minDate, params.maxDate, group, shouldShowOnlyProviderWorkingToday);

            List<SyncableEntity> filteredSalesPersons = new ArrayList<>();

            DBEmployee user = DBEmployee.getCurrentUser();
            // Users without the VIEW_ALL_EMPLOYEES_SCHEDULE permission keep only their own column.
            // In resource mode no entry passes the test, so such users get no columns. With no
            // current user, every entry is kept.
            if (user != null && !user.hasPermission(DBAccessPermissionRules.VIEW_ALL_EMPLOYEES_SCHEDULE)) {
                for (SyncableEntity s: salesPersons) {
                    if (!isResourceMode && s.id != null && s.id.equals(user.id)) {
                        filteredSalesPersons.add(s);
                        break;
                    }
                }
            } else {
                filteredSalesPersons.addAll(salesPersons);
            }

            if (employee != null && !isResourceMode) {
                // A pinned employee shows alone if it survived the filtering; otherwise there are
                // no columns at all, for example when a restricted user has someone else pinned.
                if (filteredSalesPersons.contains(employee)) {
                    filteredSalesPersons.clear();
                    filteredSalesPersons.add(employee);
                } else {
                    filteredSalesPersons.clear();
                }

            }

            return ListHelper.select(filteredSalesPersons, new ListHelper.ItemDelegate<SyncableEntity, SectionObject>() {
                @Override
                public SectionObject getItem(SyncableEntity sectionData) {

                    if (sectionData instanceof DBEmployee) {
                        DBEmployee employee = (DBEmployee) sectionData;
                        String title = employee.fullName;
                        // With percentages on, a title reads like "Name\n(75% booked)". An
                        // employee with no schedule event that day shows "(not scheduled)". Only
                        // scheduled employees add to the running totals.
                        if (params.showEmployeeBookedPercentage && params.scheduleStartDate != null) {
                            int percentage = -1;
                            Pair<Long, Long> bookedPercentagePair = getScheduleAndBookedTime(params.scheduleStartDate, employee.id);
                            if (bookedPercentagePair != null) {
                                percentage = Math.round(((float) bookedPercentagePair.second / (float) bookedPercentagePair.first) * 100.0f);
                                mTotalScheduledTime += bookedPercentagePair.first;
                                mTotalBookedTime += bookedPercentagePair.second;
                            }
                            if (percentage != -1) {
                                title = String.format("%s\n(%s%% booked)", title, percentage);
                            } else {
                                title = String.format("%s\n(not scheduled)", title);
                            }
                        }
                        return new SectionObject(employee.id, title, null);
                    }
                    else if (sectionData instanceof DBBookingResources) {
                        DBBookingResources bkResource = (DBBookingResources) sectionData;
                        return new SectionObject(bkResource.id, bkResource.name, null);
                    }

                    // Entries of any other type map to null.
                    return null;
                }
            });
        }

        private Pair<Long, Long> getScheduleAndBookedTime(Date scheduleStartDate, final int employeeId) {
            // Counts only schedule events for this employee that start within the schedule date's
            // day, using the snapshot lists passed in by reloadSections. With none, null is
            // returned, which the caller shows as not scheduled.
            final Date startDate = DateUtil.beginningOfDay(scheduleStartDate);
            final Date endDate = DateUtil.endOfDay(scheduleStartDate);

            List<WeekViewEvent> scheduleEventsForEmployee = ListHelper.filter(mScheduleEvents, new ListHelper.ItemDelegate<WeekViewEvent, Boolean>() {
                @Override
                public Boolean getItem(WeekViewEvent scheduleEvent) {
                    Calendar eventStartTime = scheduleEvent.getStartTime();
                    Calendar eventEndTime = scheduleEvent.getEndTime();

                    if (eventStartTime == null || eventEndTime == null) {
                        return false;
                    }

                    long eventStart = eventStartTime.getTimeInMillis();

                    return scheduleEvent.getSectionId() == employeeId &&
                            eventStart >= startDate.getTime() &&
                            eventStart < endDate.getTime();
                }
            });

            if (scheduleEventsForEmployee.isEmpty()) {
                return null;
            }

            long totalScheduledTime = 0, totalBookedTime = 0;

            List<Pair<Long, Long>> bookedIntervals = new ArrayList<>();

            // The booked time is a union, so overlapping bookings are not counted twice. Each
            // booking overlapping a schedule event is clipped to it, then merged into the first
            // stored interval it touches or added as a new one. For example, with a schedule of
            // 9–12 and bookings at 9:00–10:00 and 9:30–11:00, the merged interval is 9:00–11:00,
            // giving 2 hours booked of 3.
            for (WeekViewEvent wve: scheduleEventsForEmployee) {
                long scheduleBegin = wve.getStartTime().getTimeInMillis();
                long scheduleEnd = wve.getEndTime().getTimeInMillis();
                // With a lunch, an employee's day is two schedule events, so the lunch is not
                // counted as scheduled time.
                totalScheduledTime += (scheduleEnd - scheduleBegin);

                for (WeekViewEvent bwve: mBookingEvents) {
                    if (bwve.getSectionId() != employeeId) {
                        continue;
                    }

                    Calendar eventStartTime = bwve.getStartTime();
                    Calendar eventEndTime = bwve.getEndTime();
                    if (eventStartTime == null || eventEndTime == null) {
                        continue;
                    }

                    long eventStart = eventStartTime.getTimeInMillis();
                    long eventEnd = eventEndTime.getTimeInMillis();

                    if (!collideWithInterval(eventStart, eventEnd, scheduleBegin, scheduleEnd)) {
                        continue;
                    }

                    // A booking that only touches the schedule, such as one ending exactly at its
                    // start, collides because the endpoints are inclusive, but clips to zero
                    // length and adds nothing.
                    long bookingBegin =Math.max(scheduleBegin, eventStart);
                    long bookingEnd = Math.min(scheduleEnd, eventEnd);

                    if (bookedIntervals.isEmpty()) {
                        bookedIntervals.add(Pair.create(bookingBegin, bookingEnd));
                    } else {
                        int intervalIndex = -1;
                        for (int i=0; i<bookedIntervals.size(); i++) {
                            Pair<Long, Long> interval = bookedIntervals.get(i);
                            if (collideWithInterval(bookingBegin, bookingEnd, interval.first, interval.second)) {
                                intervalIndex = i;
                                break;
                            }
                        }

                        if (intervalIndex != -1) {
                            Pair<Long, Long> interval = bookedIntervals.get(intervalIndex);
                            long beginInterval = Math.min(interval.first, bookingBegin);
                            long endInterval = Math.max(interval.second, bookingEnd);
                            bookedIntervals.set(intervalIndex, Pair.create(beginInterval, endInterval));
                        } else {
                            bookedIntervals.add(Pair.create(bookingBegin, bookingEnd));
                        }
                    }
                }
            }

            totalBookedTime = ListHelper.sumLong(bookedIntervals, new ListHelper.ItemDelegate<Pair<Long, Long>, Long>() {
                @Override
                public Long getItem(Pair<Long, Long> obj) {
                    return obj.second - obj.first;
                }
            });

            return Pair.create(totalScheduledTime, totalBookedTime);
        }

        @Override
        protected void onPostExecute(List<SectionObject> sectionObjects) {
            // Runs only if the task was not cancelled. The sections are stored before the callback
            // so that getSections returns them inside onSuccess.
            mSections = sectionObjects;
            if (mCallback != null) mCallback.onSuccess(this);
        }

        private boolean collideWithInterval(long a1, long a2, long b1, long b2) {
            // True when either end of a lies within b, or a covers b wholly, with inclusive
            // endpoints. Thus 10–11 and 11–12 collide.
            boolean collide = b1 <= a1 && b2 >= a1;
            collide |= b1 <= a2 && b2 >= a2;
            collide |= a1 <= b1 && a2 >= b2;
            return collide;
        }
    }

    //region loading booking logic

    private static class LoadBookingsTask extends AsyncTask<LoadBookingsTask.LoadBookingsParams, Void, Void> {

        /**
         * Results filled on the background thread and read by the callback on the UI thread after
         * onPostExecute.
         */
        private List<DBBooking> mBookings;
        private List<? extends WeekViewEvent> mSchedules;
        private final Callback<LoadBookingsTask> mCallback;

        private LoadBookingsTask(Callback<LoadBookingsTask> callback) {
            super();
            mCallback = callback;
        }

        public List<? extends WeekViewEvent> getSchedules() {
            return mSchedules;
        }

        public List<DBBooking> getBookings() {
            return mBookings;
        }

        @Override
        protected Void doInBackground(LoadBookingsParams... loadBookingsParams) {

            // Expects exactly one parameters object. Bookings and schedules are read in the same
            // background pass so the callback receives both together.
            LoadBookingsParams params = loadBookingsParams[0];
            mBookings = loadEvents(params);
            mSchedules = loadSchedules(params);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mCallback != null) {
                mCallback.onSuccess(this);
            }
        }

        public List<DBBooking> loadEvents(LoadBookingsParams params) {
            // The resource flag is passed to the booking query together with the date window.
            return DBBooking.bookingsInRange(params.minDate, params.maxDate, params.timeRange.isResourceMode);
        }

        public List<? extends WeekViewEvent> loadSchedules(LoadBookingsParams params) {
            List<WeekViewEvent> events = new ArrayList<>();

            // Resource modes have no employee schedules, so an empty list is returned.
            if(params.timeRange.isResourceMode) {
                return events;
            }

            // Each schedule becomes one white background event in its employee's column, or two
            // when a lunch is set. For example, 9–17 with lunch 12–13 yields 9–12 and 13–17.
            // LoadSectionsTask later counts these events as scheduled time.
            List<DBEmployeeSchedule> schedules = DBEmployeeSchedule.schedulesStartInRange(params.minDate, params.maxDate);

            for (DBEmployeeSchedule schedule : schedules) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                start.setTime(schedule.start);
                end.setTime(schedule.end);

                // if we have lunch - need to make 2 separate events
                if (schedule.startLunch != null && schedule.endLunch != null) {
                    start.setTime(schedule.start);
                    end.setTime(schedule.startLunch);

                    WeekViewEvent firstEvent = new WeekViewEvent(schedule.employeeId, schedule.getId(), null, start, end);
                    firstEvent.setColor(Color.WHITE);
                    events.add(firstEvent);

                    start = Calendar.getInstance();
                    end = Calendar.getInstance();
                    start.setTime(schedule.endLunch);
                    end.setTime(schedule.end);
                }

                WeekViewEvent event = new WeekViewEvent(schedule.employeeId, schedule.getId(), null, start, end);
                event.setColor(Color.WHITE);
                events.add(event);
            }

            return events;
        }

        static class LoadBookingsParams {
            /**
             * Immutable inputs for one load: the date window and the range that chose it.
             */
            public final Date minDate;
            public final Date maxDate;
            public final TimeRange timeRange;

            LoadBookingsParams(Date aMinDate, Date aMaxDate, TimeRange aTimeRange) {
                minDate = aMinDate;
                maxDate = aMaxDate;
                timeRange = aTimeRange;
            }
        }
    }

    public static class ICEventAdapter extends WeekView.EventAdapter {

        /**
         * Fixed when the adapter is created.
         */
        private boolean mIsInBoardingMode;

        public ICEventAdapter(Context context, boolean isInBoardingMode, int resource) {
            super(context, resource);
            mIsInBoardingMode = isInBoardingMode;
        }

        private String getParentCustomerIndicator(DBCustomer customer) {
            // Returns an HTML font snippet "(w/Parent Name)" in the light title colour, or an
            // empty string when there is no customer or no parent.
            if (customer == null) return "";
            DBCustomer parentCustomer = customer.getParentCustomer();
            if (parentCustomer == null) return "";
            return String.format("<font color='%s'>(w/%s)<font>",
                    AppearanceManager.hexColorFromResource(R.color.text_title_light),
                    parentCustomer.fullName);
        }

        @Override
        public void bindView(View view, WeekViewEvent event) {

            // The holder lives in the view's tag, so a recycled view reuses its cached child
            // lookups.
            EventViewHolder viewHolder = (EventViewHolder)view.getTag();
            if (viewHolder == null) {
                viewHolder = new EventViewHolder(view);
                view.setTag(viewHolder);
            }

            // The data must be the DBBooking set in bindEvent; any other object makes this cast
            // fail.
            DBBooking booking = (DBBooking) event.getData();
            DBCustomerNote customerNote = booking.getCustomerNote();
            DBCustomer customer = booking.getCustomer();
            DBBooking.BookingStatus bookingStatus = booking.getStatus();

            // isPinForm is true when the current user lacks VIEW_CUSTOMER, and it is passed to
            // getFullName.
            boolean isPinForm = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
            boolean customerExisted = customer != null;
            String customerInformation = "";

            if(customerExisted) {
                customerInformation = String.format("%s<br />%s", customer.getFullName(isPinForm, false), getParentCustomerIndicator(customer));
            }

            // substitutions and replacements in customer displayed text
            if (bookingStatus == DBBooking.BookingStatus.Blocked) {
                // Blocked time shows its label and duration instead of customer details. Below,
                // its service line is replaced by the customer note when one exists.
                customerInformation = String.format("%s %s", LocalizationManager.getString(R.string.booking_blocked), booking.getFormattingDuration());
            }

            Spanned customerNameSpanned = Html.fromHtml(customerInformation);
            viewHolder.customerNameTextView.setText(customerNameSpanned, TextView.BufferType.SPANNABLE);

            DBProductService productService = booking.getProductService();
            String productServiceName = (productService == null) ? "" : productService.name;

            String addonsDescription = booking.getAddonsDescription(false);
            if(!TextUtils.isEmpty(addonsDescription)) {
                productServiceName = productServiceName + "\n" + addonsDescription;
            }

            if (bookingStatus == DBBooking.BookingStatus.Blocked && customerNote != null) {
                productServiceName = TextUtils.isEmpty(customerNote.note) ? "" : customerNote.note;
            }

            viewHolder.serviceTextView.setText(productServiceName);

            // A false isInfoCompleted, customer alerts, or customer dates that have expired by the
            // booking start raise the warning icon.
            boolean showWarning = booking.isInfoCompleted == Boolean.FALSE;
            if (customerExisted) {
                showWarning = showWarning || customer.hasAlerts || !customer.getExpiringDates(booking.startDate).isEmpty();
            }

            String accessoryData = "";
            if(customerExisted) {
                Map<String, String> customFields = customer.getCustomFieldsForDescription();
                accessoryData = new CustomerAttributes(customFields).getDescription();
            }

            viewHolder.customFieldsTextView.setVisibility(TextUtils.isEmpty(accessoryData) ? View.GONE : View.VISIBLE);
            viewHolder.customFieldsTextView.setText(accessoryData);
            viewHolder.warningIconView.setVisibility(showWarning ? View.VISIBLE : View.GONE);
            // The side strip takes the event's fill colour chosen in bindEvent.
            viewHolder.bookingTypeView.setBackgroundColor(event.getColor());
            viewHolder.statusIconView.setIcon(bookingStatus.getIconId());
            viewHolder.employeePreferenceIconView.setVisibility(booking.employeePreference != null ? View.VISIBLE : View.GONE);
            // The online icon shows when the source id equals the ordinal of OnlineWebsite.
            viewHolder.onlineBookingIconView.setVisibility((booking.bookingSourceId != null && booking.bookingSourceId == DBBooking.Source.OnlineWebsite.ordinal()) ? View.VISIBLE : View.GONE);
            viewHolder.depositIconView.setVisibility(booking.hasDeposit() ? View.VISIBLE : View.GONE);

            // Expects the layout background to be a LayerDrawable whose first layer is a
            // GradientDrawable; its stroke is set to the border colour from bindEvent.
            LayerDrawable layerDrawable = (LayerDrawable)viewHolder.eventLayout.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable)layerDrawable.getDrawable(0);
            // TODO: move border size to dimension
            gradientDrawable.setStroke(2, event.getBorderColor());

            if (booking.employeePreference != null) {
                // A true preference shows a filled favourite icon and a false one an outlined
                // icon; a null preference hides the icon above.
                int preferenceIconId =  booking.employeePreference ? R.string.ic_favorite : R.string.ic_favorite_border;
                viewHolder.employeePreferenceIconView.setIcon(preferenceIconId);
            }

            if (mIsInBoardingMode) {
                // Whole hours are truncated, so a 59-minute booking counts as 0 hours and is
                // cleared, while a 90-minute one counts as 1 and keeps its text.
                long duration = booking.getDurationTime();
                long hours = TimeUnit.MILLISECONDS.toHours(duration);
                if (hours < 1) {
                    // in boarding mode the label text is hidden for bookings shorter than an hour
                    viewHolder.customerNameTextView.setText(null);
                    viewHolder.serviceTextView.setText(null);
                    viewHolder.customFieldsTextView.setText(null);

                    viewHolder.statusIconView.setText(null);
                    viewHolder.warningIconView.setText(null);
                }
            }
        }
    }

    //endregion
}
