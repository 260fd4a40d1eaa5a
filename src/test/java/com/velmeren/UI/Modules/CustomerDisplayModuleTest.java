/*
 * Runs a register's customer display server on a loopback socket inside the test and checks that
 * the customer display module shows the order given to that server and that its number pad enters
 * digits. setUp syncs the catalog and the display settings, opens the socket and stores its
 * address and port as the display's server. The test gives the order to the server and starts
 * accepting connections. It then registers the display's networking service for binding, opens the
 * module and polls its texts until the order arrives. stopRegister closes the socket after each
 * test, which ends the accept loop.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayFragment;
import com.velmeren.UI.Modules.CustomerDisplay.DisplayNetworkingService;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The customer display shows the register's current order, with the synced product and price, that it gets from the
 * register's customer display server over the local network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CustomerDisplayModuleTest extends ModuleTest {
    /**
     * Opened in setUp and closed in stopRegister; its port is the one stored in the display's
     * settings.
     */
    private ServerSocket mRegisterSocket;

    /**
     * The register's customer display server. Its start() listens only in a register app config, not the build's
     * walk-in one: here each connection on a local port goes to the server's own client channel.
     */
    private static class Register extends CustomerDisplayServer {
        void serve(final ServerSocket socket) {
            // accept blocks, so the loop runs on its own thread, and each connected client gets a
            // further thread running the channel that the server creates for it.
            new Thread(() -> {
                // Closing the socket makes accept throw an IOException, which ends the loop.
                try {
                    while (true) {
                        new Thread(createClientChannel(socket.accept())).start();
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            }).start();
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
        // The register's data: its catalog and the display settings that it sends the display.
        ICSyncScenario register = ICSyncScenario.productSyncScenario();
        register.addTask(new StandardGetTask("v1/location/poledisplays", ICSyncScenario.getStandardParams(), DBCustomerDisplay.class));
        mApp.sync(register);
        // Port 0 lets the system choose a free port. The backlog is 5, and the socket is bound to
        // the loopback address only.
        mRegisterSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The display's settings point it at the register.
        DBCustomerDisplay.setServerIPAddress("127.0.0.1");
        Settings.putInt("CUSTOMER_DISPLAY_SERVER_PORT_KEY" /* DBCustomerDisplay's port setting */, mRegisterSocket.getLocalPort());
    }

    @After
    public void stopRegister() throws Exception {
        if (mRegisterSocket != null) {
            mRegisterSocket.close();
        }
    }

    @Test
    public void showsTheRegistersOrder() throws Exception {
        // The register's current order with a synced product, as the register hands it to its server.
        DBOrder order = new DBOrder();
        order.addProductService(DBProductService.findById(DBProductService.class, 22), false, true);
        Register register = new Register();
        // The order is given to the server before serve starts accepting connections.
        register.notifyClientsAboutUpdate(order, true);
        register.serve(mRegisterSocket);

        // Android starts the display's own service for the module's bind; Robolectric hands over its binder.
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service, and its onBind result is registered for the component,
        // so the module's bindService call receives this binder.
        DisplayNetworkingService service = Robolectric.setupService(DisplayNetworkingService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DisplayNetworkingService.class), service.onBind(null));

        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module module = new FullscreenDialogModule(Module.Type.CUSTOMER_DISPLAY, CustomerDisplayFragment.class, R.string.app_name_customer_display, R.string.ic_shopping_cart) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.LogOutableCustomerFacingDialogFragment();
            }
        };
        String texts = mApp.open(module);
        // The order arrives over the socket on other threads, so the page is settled and read
        // again, up to ten times, until the product's name appears.
        for (int i = 0; i < 10 && !texts.contains("Stoneware Mug"); i++) {
            SignedInApp.settle();
            texts = mApp.shown(module);
        }
        // The order's line and total with the synced price and tax, and the number pad that the display settings ask for.
        assertTrue(texts, texts.contains("Stoneware Mug\n@$12.00"));
        // $12.75 is the $12.00 line plus $0.75 of tax.
        assertTrue(texts, texts.contains("(1 item)\n$12.75"));
        assertTrue(texts, texts.contains("Enter phone number"));

        // The pad's keys enter what their labels say.
        UserTaps.tap(module.getModulePageFragment().getView(), "5");
        // Tapping "5" and then "00" must give "500", so the double-zero key adds two digits.
        UserTaps.tap(module.getModulePageFragment().getView(), "00");
        TextView phone = module.getModulePageFragment().getView().findViewById(R.id.phone_input_edit_text);
        assertEquals("500", phone.getText().toString());
    }
}
