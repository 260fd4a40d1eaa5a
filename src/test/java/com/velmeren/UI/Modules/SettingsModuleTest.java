/*
 * Robolectric tests of the settings module, each starting a fresh SignedInApp for company 101 so
 * that sign-in and the full sync are done before the test body runs. One test reads the module's
 * shown texts. The other builds a PAX device from the synced company, registers it as the pin pad
 * settings page's default, and checks that Test connection reaches a local terminal on the entered
 * port.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.TerminalStandIn;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings module opens on the location's details that the sync brought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void showsTheSyncedLocation() throws Exception {
        String texts = mApp.open(Module.getModuleByType(Module.Type.SETTINGS));
        assertTrue(texts, texts.contains("Velmeren Goods"));
        assertTrue(texts, texts.contains("12 Harbour Street"));
    }

    @Test
    public void paxPinPadAddressTypedOnItsPageReachesTheTerminal() throws Exception {
        // The PAX pin pad as the kiosk tests build it (KioskPinPad), from the synced company.
        DBCompany company = DBCompany.currentCompany();
        PaymentDevice device = new PaxPaymentDevice(mApp.activity, company.getCreditCardMerchantId(), company.getCreditCardPasswordToken(), false);
        // Set before the page is constructed. The finally block puts it back to null, so later
        // tests in the same JVM never see this closed device.
        PinPadSettingsPage.setDefaultPaymentDevice(device);
        // Try-with-resources closes the terminal before finally runs, even when an assertion
        // fails. getPort is the port typed into the page below.
        try (TerminalStandIn terminal = new TerminalStandIn(100000, "53012345")) {
            PinPadSettingsPage page = new PinPadSettingsPage(mApp);
            page.type(R.id.ipAddressItem, "127.0.0.1");
            page.enter(R.id.portNumberItem, terminal.getPort());
            assertEquals("Connection established", page.tapForAlert("Test connection"));
            // No save step runs, yet the typed address is already in the settings under this key.
            assertEquals("127.0.0.1", Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
        } finally {
            device.close();
            PinPadSettingsPage.setDefaultPaymentDevice(null);
        }
    }
}
