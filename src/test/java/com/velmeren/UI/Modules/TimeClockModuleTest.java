/*
 * Tests the time clock module on company 101, with the customer and time clock scenarios appended
 * to the sign-in sync. setUp builds the module entry. One test checks which names the list shows.
 * The other picks an employee, shows the pincode pad with the clock button and types pincodes into
 * it. clock returns the pad found by its fragment tag, and type taps its digit keys, then runs the
 * looper so the pad's answer takes effect before the assertions.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The time clock lists the synced employees who clock in, not the customers, and clocks an
 * employee in and out once the pincode typed on its pad is theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TimeClockModuleTest extends ModuleTest {
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario(), ICSyncScenario.timeClockSyncScenario());
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new ReplaceModule(Module.Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, R.string.ic_schedule);
    }

    @Test
    public void listsTheSyncedEmployees() throws Exception {
        String texts = mApp.open(mModule);
        assertTrue(texts, texts.contains("Caleb Reed") && texts.contains("Olivia Marsh"));
        // A customer from the customer scenario must not appear among the employees.
        assertFalse(texts, texts.contains("Nora Hale"));
    }

    @Test
    public void cashierClocksInAndOutOnlyWithHisPincode() throws Exception {
        mApp.open(mModule);
        // On the tablet the employees' list stands beside the clock: Caleb's row is tapped there.
        View page = mModule.getModulePageFragment().getView();
        UserTaps.tap(page, "Caleb Reed");
        String texts = mApp.shown(mModule);
        assertTrue(texts, texts.contains("Caleb Reed") && texts.contains("Clocked out"));
        // The employee is found by the pincode that is typed below.
        DBEmployee caleb = DBEmployee.findEmployeeByPin("2222");
        DialogFragment pad = clock();

        // A pincode other than his leaves the pad shown and his status ClockedOut.
        type(pad, "1111");
        assertTrue(pad.isAdded());
        assertEquals(DBEmployee.TimeClockStatus.ClockedOut, caleb.getTimeClockStatus());

        type(pad, "2222");
        // The right pincode dismisses the pad, so no fragment with the tag remains.
        assertNull(mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog"));
        assertEquals(DBEmployee.TimeClockStatus.ClockedIn, caleb.getTimeClockStatus());
        texts = mApp.shown(mModule);
        assertTrue(texts, texts.contains("Clocked in") && texts.contains("Clock out"));
        // Posting to the server in the same session returns its time clock records. An entry for
        // employee 2 shows that the clock-in reached the server.
        String sent = mApp.post("employee/timeclocks", "{}").toString();
        assertTrue(sent, sent.contains("\"employeeId\":2"));

        // A second clock with the same pincode switches the status back.
        type(clock(), "2222");
        assertEquals(DBEmployee.TimeClockStatus.ClockedOut, caleb.getTimeClockStatus());
    }

    /** Taps the clock button; returns the pincode pad that it shows. */
    private DialogFragment clock() throws Exception {
        UserTaps.click(mModule.getModulePageFragment().getView().findViewById(R.id.clockButton));
        DialogFragment pad = (DialogFragment) mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog");
        // Fails here when the click showed no pad.
        assertNotNull(pad);
        return pad;
    }

    /** Taps the pad's keys that show the pincode's digits, then lets the pad answer. */
    private static void type(DialogFragment pad, String pincode) throws Exception {
        for (char digit : pincode.toCharArray()) {
            UserTaps.tap(pad.getView(), String.valueOf(digit));
        }
        // Runs main-looper tasks due within two seconds, then settles for the pad's background
        // work.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SignedInApp.settle();
    }
}
