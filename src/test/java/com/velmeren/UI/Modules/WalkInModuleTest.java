package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The walk-in display of a service location takes its check-in pages from the location's register
 * over local sync, and a customer found by phone checks in there: the check-in goes to the
 * register, whose sync hands it on to the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WalkInModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Throwable {
        // The display's local sync settings name the register, as the display saves them after a search.
        try (ServerSocket free = new ServerSocket(0)) {
            Settings.putInt(LocalSyncServer.PORT_KEY, free.getLocalPort());
        }
        Settings.putString(LocalSyncServer.IP_ADDRESS_KEY, "127.0.0.1");
        // The register's data: the location's walk-in settings, the employees and their roles'
        // rules (one process holds one database).
        ICSyncScenario registerData = new ICSyncScenario();
        registerData.addTask(new StandardGetTask("location/walkin", ICSyncScenario.getStandardParams(), DBWalkIn.class));
        registerData.addTask(new StandardGetTask("employees", ICSyncScenario.getStandardParams(), DBEmployee.class));
        registerData.addTask(new AccessPermissionMapsGetTask());
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103, registerData);
        // The register's side, in this process on 127.0.0.1: the walk-in build is no register, so
        // LocalSyncServer.start() declines and its socket server is started as a register's,
        // without the register's watch on data changes, which would echo the display's own.
        MethodHandles.privateLookupIn(LocalSyncServer.class, MethodHandles.lookup())
                .findSpecial(SocketServer.class, "start", MethodType.methodType(void.class), LocalSyncServer.class)
                .invoke(LocalSyncServer.getInstance());
    }

    @After
    public void stopRegister() {
        LocalSyncClient.getInstance().stop();
        LocalSyncServer.getInstance().stop();
    }

    @Test
    public void checksInACustomerFoundByPhone() throws Exception {
        AtomicInteger checkInsReceived = new AtomicInteger();
        BroadcastReceiver checkInLists = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkInsReceived.incrementAndGet();
            }
        };
        BroadcastManager.observeBroadcast(true, SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), checkInLists);

        // Elena Brooks is found at the back office by her phone; her stored details need no
        // changes, and the walk-in's terms come next.
        View page = searchByPhone("603-555-0281");
        waitFor(() -> shown(page, R.id.acceptButton));
        UserTaps.click(page.findViewById(R.id.acceptButton));
        String texts = mApp.shown(Module.getModuleByType(Module.Type.WALK_IN));
        assertTrue(texts, texts.contains("You are checked in."));

        // The check-in arrives at the register, which sends its check-in list on to the displays.
        waitFor(() -> checkInsReceived.get() > 0);
        assertTrue(checkInsReceived.get() > 0);
        ICSyncScenario registerSync = new ICSyncScenario();
        registerSync.addTask(new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class));
        mApp.sync(registerSync);
        JSONArray checkIns = backOffice("location/walkin/customers/get");
        assertTrue(checkIns.toString(), checkIns.length() == 1 && checkIns.getJSONObject(0).getInt("customerId") == 281);
    }

    @Test
    public void takesTheRegistersNewWalkInSettingsWhileItsStartPageShows() throws Exception {
        Module module = Module.getModuleByType(Module.Type.WALK_IN);
        mApp.open(module);
        View page = module.getModulePageFragment().getView();
        waitFor(() -> shown(page, R.id.startButton));
        AtomicInteger settingsReceived = new AtomicInteger();
        BroadcastManager.observeBroadcast(true, SyncableEntity.getDataDidChangeEventName(DBWalkIn.class), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                settingsReceived.incrementAndGet();
            }
        });

        // The back office drops the location's terms; the register syncs them and sends them to the display.
        mApp.post("location/walkin", "{\"updated\":[{\"id\":401,\"companyId\":103,\"enableTermsOfService\":false}]}");
        ICSyncScenario walkInSync = new ICSyncScenario();
        walkInSync.addTask(new StandardGetTask("location/walkin", ICSyncScenario.getStandardParams(), DBWalkIn.class));
        mApp.sync(walkInSync);
        int beforeSending = settingsReceived.get();
        LocalSyncServer.getInstance().notifyClientsSettingsDidChange();
        waitFor(() -> settingsReceived.get() > beforeSending);
        assertTrue(settingsReceived.get() > beforeSending);

        // Elena Brooks, found by her phone, now checks in without the terms.
        UserTaps.click(page.findViewById(R.id.startButton));
        EditText search = page.findViewById(R.id.searchEditText);
        UserTaps.click(search);
        search.setText("603-555-0281");
        waitFor(() -> mApp.shown(module).contains("You are checked in."));
        String texts = mApp.shown(module);
        assertTrue(texts, texts.contains("You are checked in.") && !shown(page, R.id.acceptButton));
    }

    @Test
    public void showsExitAfterAHoldAndLeavesWithAManagersPincode() throws Exception {
        Module module = Module.getModuleByType(Module.Type.WALK_IN);
        mApp.open(module);
        ICFragment walkIn = (ICFragment) module.getModulePageFragment();
        View bar = walkIn.getNavigationFragment().getView();
        waitFor(() -> shown(walkIn.getView(), R.id.startButton));
        assertNull(SignedInApp.labelled(bar, "Exit"));

        // A 5-second hold on the hidden corner shows Exit through page changes, and 5 seconds later hides it.
        View corner = walkIn.getView().findViewById(R.id.hiddenView);
        assertTrue("hiddenView shows", SignedInApp.onScreen(corner));
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        UserTaps.click(walkIn.getView().findViewById(R.id.startButton));
        assertNotNull(SignedInApp.labelled(bar, "Exit"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(SignedInApp.labelled(bar, "Exit"));

        corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        UserTaps.tap(bar, "Exit");
        DialogFragment pad = (DialogFragment) mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog");
        StringBuilder prompt = new StringBuilder();
        SignedInApp.collect(pad.getView(), prompt);
        assertTrue(prompt.toString(), prompt.toString().contains("Enter managers pincode to change device settings"));
        type(pad, "5820");
        assertTrue(pad.isAdded() && walkIn.isAdded());
        // The stylist's role at 103 may manage the device (rule 332): the display closes.
        type(pad, "4444");
        assertNull(mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog"));
        assertFalse(walkIn.isAdded());
    }

    /** Taps the pad's keys that show the pincode's digits, then lets the pad answer. */
    private static void type(DialogFragment pad, String pincode) throws Exception {
        for (char digit : pincode.toCharArray()) {
            UserTaps.tap(pad.getView(), String.valueOf(digit));
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SignedInApp.settle();
    }

    @Test
    public void asksANewGuestForTheFieldsThatTheWalkInSettingsName() throws Exception {
        View page = searchByPhone("603-555-0299");
        waitFor(() -> shown(page, R.id.formContainer));
        String texts = mApp.shown(Module.getModuleByType(Module.Type.WALK_IN));
        assertTrue(texts, texts.contains("First name") && texts.contains("Cell phone") && !texts.contains("null"));
    }

    /** Opens the walk-in display, starts a check-in and types a phone number into the search. */
    private View searchByPhone(String phone) throws Exception {
        Module module = Module.getModuleByType(Module.Type.WALK_IN);
        mApp.open(module);
        View page = module.getModulePageFragment().getView();
        waitFor(() -> shown(page, R.id.startButton));
        UserTaps.click(page.findViewById(R.id.startButton));
        EditText search = page.findViewById(R.id.searchEditText);
        UserTaps.click(search);
        search.setText(phone);
        return page;
    }

    private static boolean shown(View page, int id) {
        View view = page.findViewById(id);
        return view != null && view.isShown();
    }

    private JSONArray backOffice(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.getString(Webservice.END_POINT_DOMAIN_KEY, null) + path).openConnection();
        connection.setRequestProperty("SessionKey", mApp.sessionKey);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("data");
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
