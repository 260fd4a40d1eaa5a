package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The time clock lists the synced employees who clock in, not the customers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class TimeClockModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    @Test
    public void listsTheSyncedEmployees() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, R.string.ic_schedule));
        assertTrue(texts, texts.contains("Olivia Marsh"));
        assertFalse(texts, texts.contains("Nora Hale"));
    }
}
