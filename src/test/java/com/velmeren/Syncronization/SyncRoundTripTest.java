/*
 * Runs DiscountsGetTask and a StandardPutTask against a BackOfficeServer started for each test. A
 * GET fills the database, and a locally changed discount is sent and comes back on the next GET.
 * setUp() points the Webservice at the server, signs in over plain HTTP, and puts the answer's
 * company, user and session key into UserSession before any task runs. runScenario() wraps the
 * tasks in a fresh ICSyncScenario and ICSyncManager, then pumps the main looper until the manager
 * reports STOPPED.
 */
package com.velmeren.Syncronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.DiscountsGetTask;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backoffice.BackOfficeServer;

/**
 * The app's own sync tasks against the back office replacement: entities arrive in the database,
 * a changed one goes back and is returned by the next GET.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTripTest {
    private BackOfficeServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new BackOfficeServer(new File(BackOfficeServer.DEFAULT_DATA_FILE));
        mServer.start(0);
        Settings.putString(Webservice.END_POINT_DOMAIN_KEY, mServer.getBaseUrl());

        // The sign-in answer's company, user and session key sit under data.
        JSONObject session = post(mServer.getBaseUrl() + "session/open",
                "{\"login\":\"owner@velmeren.test\",\"password\":\"owner123\"}").getJSONObject("data");
        // The company is set, switching the database, before the session key is forced open.
        UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(session.getInt("companyId"));
        UserSession.getInstance().setCurrentUserId(session.getInt("userId"));
        UserSession.getInstance().forceOpen(session.getString("sessionKey"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void entitiesArriveAndAChangedOneComesBack() {
        DiscountsGetTask firstGet = new DiscountsGetTask(ICSyncScenario.getStandardParams());
        runScenario(firstGet);

        // Id 61 and its name have to match the back office's data file.
        DBDiscount discount = SyncableEntity.findById(DBDiscount.class, 61);
        assertNotNull("discount of the data file is in the database", discount);
        assertEquals("Ten Percent Off", discount.discountName);

        discount.discountName = "Twelve Percent Off";
        discount.amount = 12;
        // The entity is put into modified state, and the assertFalse at the end checks that the
        // round trip cleared it.
        discount.markAsUpdated();
        discount.saveWithoutRelations();

        DiscountsGetTask secondGet = new DiscountsGetTask(ICSyncScenario.getStandardParams());
        // The put is added ahead of the get, so the get follows the upload of the change.
        runScenario(new StandardPutTask("pos/discounts", DBDiscount.class), secondGet);

        // Only the changed discount is newer than the version stored by the first GET.
        assertEquals(1, secondGet.getObjectsReceivedCount());
        discount = SyncableEntity.findById(DBDiscount.class, 61);
        assertEquals("Twelve Percent Off", discount.discountName);
        // amount is compared as a double, within 0.001.
        assertEquals(12, discount.amount, 0.001);
        assertFalse(discount.isInModifiedState());
    }

    private static void runScenario(com.velmeren.isskit.Webservice.WebTask... tasks) {
        ICSyncScenario scenario = new ICSyncScenario();
        for (com.velmeren.isskit.Webservice.WebTask task : tasks) {
            scenario.addTask(task);
        }
        // Each run builds its own manager, so the state polled belongs to this scenario alone.
        ICSyncManager manager = new ICSyncManager();
        manager.addSyncScenario(scenario);
        // The loop idles at least once and stops after 20 s at most; the assertEquals after it
        // fails if the manager is still running.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (manager.getState() != SyncManager.State.STOPPED && System.currentTimeMillis() < deadline);
        // One more idle lets callbacks posted at the end of the run execute before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncManager.State.STOPPED, manager.getState());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than dropped.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the whole answer, so callers pick out data themselves. A status of 400 or above
     * makes getInputStream() throw.
     */
    private static JSONObject post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
