package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.KitchenDisplay.KitchenDisplayFragment;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The kitchen display connects to a register's kitchen display server on the local network and
 * shows the kitchen items of the orders that the register sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KitchenDisplayModuleTest extends ModuleTest {
    /**
     * The shared singleton. It is stopped after each test because later tests get the same object.
     */
    private final KitchenDisplayServer mRegister = KitchenDisplayServer.getInstance();

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(102);
        // The product sync reads the signed-in location's business type.
        mApp.sync(ICSyncScenario.productSyncScenario());
    }

    @After
    public void stopRegister() {
        KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();
        mRegister.stop();
    }

    @Test
    public void showsTheKitchenItemsThatTheRegisterSends() throws Throwable {
        // The register's side, in this process on 127.0.0.1: the walk-in build is no register, so
        // KitchenDisplayServer.start() declines and its socket server is started as a register's.
        MethodHandles.privateLookupIn(KitchenDisplayServer.class, MethodHandles.lookup())
                .findSpecial(SocketServer.class, "start", MethodType.methodType(void.class), KitchenDisplayServer.class)
                .invoke(mRegister);
        // The address is saved before the module opens, because the connection is made while it
        // opens.
        DBKitchenDisplay.setServerIPAddresses(Collections.singleton("127.0.0.1"));
        // A kitchen display app opens this module first, so its one-time initialize() connects to
        // the saved servers; here the walk-in module opened first and took that run.
        Field initialized = ModuleDetailFragment.class.getDeclaredField("sIsInitialized");
        initialized.setAccessible(true);
        // Resetting the static flag makes the next open() run the one-time initialize() again.
        initialized.set(null, false);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module module = new FullscreenDialogModule(Module.Type.KITCHEN_DISPLAY, KitchenDisplayFragment.class, R.string.app_name_kitchen_display, R.string.ic_local_shipping) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.LogOutableDialogFragment();
            }
        };
        mApp.open(module);
        // The client connects asynchronously. The order is pushed only once the server lists a
        // connected device, otherwise the update would reach no client.
        waitFor(() -> !mRegister.getConnectedDevices().isEmpty());

        DBOrder order = DBOrder.createEmptyRestaurantOrder();
        order.addProductService(DBProductService.findBySku("BRG-001", null), true);
        // The waiter keeps the lemonade from the kitchen.
        order.addProductService(DBProductService.findBySku("DRK-001", null), true).setShouldBeSentToKitchen(false);
        mRegister.notifyClientsAboutUpdate(order);
        // " x " appears once an item line is drawn, which shows that the update was received and
        // rendered.
        waitFor(() -> mApp.shown(module).contains(" x "));

        String texts = mApp.shown(module);
        // A restaurant's kitchen knows its products by their codes: 3001 the burger, 3002 the lemonade.
        assertTrue(texts, texts.contains("1 x 3001"));
        assertFalse(texts, texts.contains("3002"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Returns silently after 20 s, so a wait that runs out is reported by the caller's next
        // assertion.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass runs up to 100 ms of main-looper work and then sleeps 50 ms, which leaves
            // the socket threads time to deliver.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
