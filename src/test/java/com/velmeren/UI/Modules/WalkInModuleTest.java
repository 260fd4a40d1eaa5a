package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The open walk-in module of a service location shows the check-in page that the synced walk-in
 * settings describe, as they change in the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class WalkInModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103);
    }

    @Test
    public void showsTheCheckInPageThatTheSyncBrings() throws Exception {
        mApp.open(Module.getModuleByType(Module.Type.WALK_IN));
        mApp.post("location/walkin", "{\"inserted\":[],\"updated\":[{\"id\":401,\"companyId\":103,\"enableCheckIn\":true,"
                + "\"applicationTitle\":\"Walk-ins welcome today\",\"checkInButtonTitle\":\"Check in here\",\"buttonColor\":\"#1E88E5\"}]}");
        ICSyncScenario walkInSync = new ICSyncScenario();
        walkInSync.addTask(new StandardGetTask("location/walkin", ICSyncScenario.getStandardParams(), DBWalkIn.class));
        mApp.sync(walkInSync);

        String texts = mApp.open(Module.getModuleByType(Module.Type.WALK_IN));
        assertTrue(texts, texts.contains("Walk-ins welcome today"));
        assertTrue(texts, texts.contains("Check in here"));
    }
}
