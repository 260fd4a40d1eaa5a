package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Booking.BookingCalendarFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The booking module shows the synced appointment on its provider's column of the calendar, its details with their
 * actions, and makes appointments from the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BookingModuleTest extends ModuleTest {
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        // The register config's full sync brings the note types with them (a booking's note is of type "Booking").
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103, ICSyncScenario.customerSyncScenario(), ICSyncScenario.notesSyncScenario());
        // These scenarios read the synced location (the booking one is empty unless it takes bookings).
        ICSyncScenario scenario = ICSyncScenario.productSyncScenario();
        scenario.appendScenario(ICSyncScenario.bookingSyncScenario());
        mApp.sync(scenario);
    }

    @Test
    public void showsTheSyncedAppointment() throws Exception {
        WeekView week = openOnTheAppointmentsDay();
        StringBuilder texts = new StringBuilder();
        // The calendar draws its sections' titles (the stylists) in its header.
        for (SectionObject section : week.getSections()) {
            texts.append(section.getTitle()).append('\n');
        }
        texts.append(events(week));
        assertTrue(texts.toString(), texts.toString().contains("Ivy Lane"));
        assertTrue(texts.toString(), texts.toString().contains("Elena Brooks"));
        assertTrue(texts.toString(), texts.toString().contains("Color and Cut"));
    }

    @Test
    public void checksInTheAppointmentFromItsActions() throws Exception {
        WeekView week = openOnTheAppointmentsDay();
        WeekViewEvent appointment = week.getEvents().get(0);
        // A tap on Elena's appointment opens its details, with the actions that its status allows.
        View info = tap(week, appointment);
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(info, texts);
        assertTrue(texts.toString(), texts.toString().contains("Elena Brooks") && texts.toString().contains("Check in") && texts.toString().contains("Close"));

        UserTaps.tap(info, "Check in");
        DBBooking booking = (DBBooking) appointment.getData();
        assertEquals(DBBooking.BookingStatus.CheckedIn, new Select().from(DBBooking.class).where("id = ?", booking.id).<DBBooking>executeSingle().getStatus());
    }

    @Test
    public void dismissedCheckInLeavesAnotherBookingAsItWasWhenItsWaiverIsSigned() throws Exception {
        // Elena's appointment lacks its info; Marco has one the next day.
        mApp.post("v1/bookings", "{\"updated\":[{\"id\":601,\"isInfoCompleted\":false}],\"inserted\":[{\"companyId\":103,"
                + "\"startDate\":\"2026-12-16 12:00:00\",\"endDate\":\"2026-12-16 13:00:00\",\"productServiceId\":621,\"employeeId\":4,"
                + "\"customerId\":282,\"statusId\":3}]}");
        mApp.sync(ICSyncScenario.bookingSyncScenario());
        WeekView week = openOnTheAppointmentsDay();
        UserTaps.tap(tap(week, week.getEvents().get(0)), "Check in");
        // The incomplete waiver's alert: the user dismisses it.
        UserTaps.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));

        // Later Marco signs his waiver on the customer display, which sends it back signed.
        DBBooking marco = new Select().from(DBBooking.class).where("customerId = ?", 282).executeSingle();
        WaiverInfo signed = new WaiverInfo(marco, java.util.Collections.emptyList());
        signed.setSigned(true);
        BroadcastManager.sendStickyBroadcast(new Intent(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE).putExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY, signed));
        SignedInApp.settle();
        assertEquals(DBBooking.BookingStatus.Confirmed, new Select().from(DBBooking.class).where("id = ?", marco.id).<DBBooking>executeSingle().getStatus());
    }

    @Test
    public void makesAnAppointmentByADoubleTapAndWarnsOfItsTakenSlot() throws Exception {
        WeekView week = openOnTheAppointmentsDay();

        // The stylist's role may add appointments (rule 81), so the double tap opens the form at once.
        AppointmentFragment form = doubleTap(mModule, week, 15.5);
        NumberPicker minute = minutePicker(form);
        assertTrue("minute wheel shows", SignedInApp.onScreen(minute));
        // The minute wheel steps by the booking's time slot increment.
        assertEquals("30", minute.getDisplayedValues()[minute.getValue()]);
        // Done without a service is refused: the form stays.
        UserTaps.click(form.getNavigationItem().getRightButton());
        assertSame(form, forms(mModule).getTopFragment());

        choose(mModule, form, "Color and Cut", "Marco Diaz");
        UserTaps.click(form.getNavigationItem().getRightButton());
        // Once the data's day has gone by, the slot is in the past: the app warns, and the user goes on with OK.
        AlertDialog past = ShadowAlertDialog.getLatestAlertDialog();
        if (past != null && past.isShowing()) {
            UserTaps.click(past.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        JSONObject sent = null;
        for (long deadline = System.currentTimeMillis() + 20000; sent == null && System.currentTimeMillis() < deadline; SignedInApp.settle()) {
            JSONArray bookings = mApp.post("v1/bookings", "{}").getJSONArray("inserted");
            for (int i = 0; i < bookings.length(); i++) {
                if (bookings.getJSONObject(i).optInt("customerId") == 282) {
                    sent = bookings.getJSONObject(i);
                }
            }
        }
        assertEquals("2026-12-15 15:30:00", sent.getString("startDate"));
        String shown = events(week);
        assertTrue(shown, shown.contains("Elena Brooks") && shown.contains("Marco Diaz"));

        // Elena for the same slot: a double tap on the free 15:00 slot, then the minute wheel turned to 30.
        form = doubleTap(mModule, week, 15);
        NumberPicker minute30 = minutePicker(form);
        assertTrue("minute wheel shows", SignedInApp.onScreen(minute30));
        TimePicker time = form.getView().findViewById(R.id.time_item).findViewById(R.id.time_picker);
        time.setMinute(Arrays.asList(minute30.getDisplayedValues()).indexOf("30"));
        assertEquals(new GregorianCalendar(2026, 11, 15, 15, 30).getTime(), form.getSelectedStartDate());
        choose(mModule, form, "Color and Cut", "Elena Brooks");
        UserTaps.click(form.getNavigationItem().getRightButton());
        StringBuilder warning = new StringBuilder();
        SignedInApp.collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), warning);
        assertTrue(warning.toString(), warning.toString().contains(week.getContext().getString(R.string.booking_appointment_creation_warning_overlapping_employee)));
    }

    @Test
    public void listsEachProviderOnceAfterTheEmployeesChangeWhileTheFormIsOpen() throws Exception {
        WeekView week = openOnTheAppointmentsDay();
        AppointmentFragment form = doubleTap(mModule, week, 15.5);
        OptionFormItem provider = form.getView().findViewById(R.id.service_provider_item);
        int options = provider.getSpinner().getAdapter().getCount();
        // A sync that changed the employees tells the open form so.
        BroadcastManager.sendBroadcast(new Intent(SyncableEntity.getDataDidChangeEventName(DBEmployee.class)));
        SignedInApp.settle();
        assertEquals(options, provider.getSpinner().getAdapter().getCount());
    }

    /** Opens the module and moves its calendar to the synced appointment's day, as other screens move it. */
    private WeekView openOnTheAppointmentsDay() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new ReplaceModule(Module.Type.BOOKING, BookingFragment.class, R.string.app_name_booking, R.string.ic_event);
        mApp.open(mModule);
        BroadcastManager.sendBroadcast(new Intent(BookingFragment.CALENDAR_DATE_CHANGED)
                .putExtra(BookingFragment.CALENDAR_DATE, new GregorianCalendar(2026, 11, 15, 12, 0).getTime()));
        SignedInApp.settle();
        WeekView week = mModule.getModulePageFragment().getView().findViewById(R.id.week_view);
        // The calendar takes the page beside the form's pane, as the tablet shows it.
        assertTrue("calendar " + week.getWidth() + "x" + week.getHeight(), SignedInApp.onScreen(week) && week.getHeight() > 400);
        return week;
    }

    private static NavigationFragment forms(Module module) {
        return (NavigationFragment) module.getModulePageFragment().getFragmentManager().findFragmentById(R.id.booking_form_container);
    }

    /** The time row's minute wheel, which a tap on the row opens below it. */
    private static NumberPicker minutePicker(AppointmentFragment form) throws InterruptedException {
        View time = form.getView().findViewById(R.id.time_item);
        NumberPicker minute = time.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (!SignedInApp.onScreen(minute)) {
            UserTaps.tap(time, "Time");
        }
        return minute;
    }

    /** A double tap on the stylist's column at the hour, with the calendar scrolled there; returns the form it opens. */
    private static AppointmentFragment doubleTap(Module module, WeekView week, double hour) throws InterruptedException {
        assertTrue("calendar shows", SignedInApp.onScreen(week));
        week.goToHour(hour);
        // The day view's header (the stylist's name) is 60dp high; her column is the one right of the hours.
        float x = week.getWidth() - 40, y = 61 * week.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        for (long down : new long[]{now, now + 100}) {
            week.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            week.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        SignedInApp.settle();
        return (AppointmentFragment) forms(module).getTopFragment();
    }

    /** The service and the customer, each picked from the list that its row opens. */
    private static void choose(Module module, AppointmentFragment form, String service, String customer) throws InterruptedException {
        UserTaps.tap(form.getView().findViewById(R.id.service_item), "Service");
        UserTaps.tap(forms(module).getTopFragment().getView(), service);
        UserTaps.tap(form.getView().findViewById(R.id.customer_picker_item), "Customer picker");
        UserTaps.tap(forms(module).getTopFragment().getView(), customer);
    }

    /**
     * A tap on the appointment where the calendar draws it, with the calendar scrolled there; returns the details
     * popup that it opens.
     */
    private View tap(WeekView week, WeekViewEvent event) throws Exception {
        week.goToHour(event.getStartTime().get(java.util.Calendar.HOUR_OF_DAY));
        RectF rect = drawn(week).get(event);
        assertTrue("drawn: " + rect, rect != null && rect.top >= 0 && rect.bottom <= week.getHeight());
        long down = SystemClock.uptimeMillis();
        week.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        week.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        // A single tap counts once the double tap's time has gone by.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        SignedInApp.settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue("details shown", popup != null && popup.isShowing());
        return popup.getWindow().getDecorView();
    }

    /** Where the calendar draws each event: it lays them out as it draws. */
    @SuppressWarnings("unchecked")
    private static Map<WeekViewEvent, RectF> drawn(WeekView week) throws Exception {
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
        Field rects = WeekView.class.getDeclaredField("mEventRects");
        rects.setAccessible(true);
        return (Map<WeekViewEvent, RectF>) rects.get(week);
    }

    /**
     * The texts of the calendar's events as it draws them: each event's view, bound by the app's adapter, laid out in
     * the rectangle where the calendar draws that event (a user scrolls the calendar to it).
     */
    private static String events(WeekView week) throws Exception {
        assertTrue("calendar shows", SignedInApp.onScreen(week));
        Map<WeekViewEvent, RectF> drawn = drawn(week);
        StringBuilder texts = new StringBuilder();
        BookingCalendarFragment.ICEventAdapter adapter = new BookingCalendarFragment.ICEventAdapter(week.getContext(), false, R.layout.view_booking_event);
        for (WeekViewEvent event : week.getEvents()) {
            RectF rect = drawn.get(event);
            if (rect == null) {
                continue;
            }
            View view = LayoutInflater.from(week.getContext()).inflate(R.layout.view_booking_event, (ViewGroup) null, false);
            adapter.bindView(view, event);
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.round(rect.width()), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.round(rect.height()), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            SignedInApp.collect(view, texts, true);
        }
        return texts.toString();
    }
}
