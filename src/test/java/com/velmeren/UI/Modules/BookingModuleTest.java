package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Booking.BookingCalendarFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;

/**
 * The booking module shows the synced appointment on its provider's column of the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class BookingModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103, ICSyncScenario.customerSyncScenario());
        // These scenarios read the synced location (the booking one is empty unless it takes bookings).
        ICSyncScenario scenario = ICSyncScenario.productSyncScenario();
        scenario.appendScenario(ICSyncScenario.bookingSyncScenario());
        mApp.sync(scenario);
    }

    @Test
    public void showsTheSyncedAppointment() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module module = new ReplaceModule(Module.Type.BOOKING, BookingFragment.class, R.string.app_name_booking, R.string.ic_event);
        mApp.open(module);
        // The appointment's day, as other screens move the calendar.
        BroadcastManager.sendBroadcast(new Intent(BookingFragment.CALENDAR_DATE_CHANGED)
                .putExtra(BookingFragment.CALENDAR_DATE, new GregorianCalendar(2026, 11, 15, 12, 0).getTime()));
        SignedInApp.settle();

        WeekView week = module.getModulePageFragment().getView().findViewById(R.id.week_view);
        StringBuilder texts = new StringBuilder();
        for (SectionObject section : week.getSections()) {
            texts.append(section.getTitle()).append('\n');
        }
        // Each event is drawn as the calendar's event view bound by the app's adapter.
        BookingCalendarFragment.ICEventAdapter adapter = new BookingCalendarFragment.ICEventAdapter(week.getContext(), false, R.layout.view_booking_event);
        for (WeekViewEvent event : week.getEvents()) {
            View view = LayoutInflater.from(week.getContext()).inflate(R.layout.view_booking_event, (ViewGroup) null, false);
            adapter.bindView(view, event);
            SignedInApp.collect(view, texts);
        }
        assertTrue(texts.toString(), texts.toString().contains("Ivy Lane"));
        assertTrue(texts.toString(), texts.toString().contains("Elena Brooks"));
        assertTrue(texts.toString(), texts.toString().contains("Color and Cut"));
    }
}
