/*
 * Drives card sales end to end. setUp opens a signed-in app for location 101, starts a terminal on
 * a local port and writes its address into the pin pad settings, then builds and connects the
 * device. The listener records either the completed transaction or the error message. pay starts a
 * sale and polls until one of the two is set, so each test inspects completed or error after pay
 * returns. tearDown closes the device, the terminal and the app.
 */
package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.UI.Modules.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Card sales from the app's PaxPaymentDevice, built as DeviceManager builds it from the synced
 * company (location 101) of the back office, to the terminal stand-in on 127.0.0.1, set up as the
 * PAX pin pad settings save it: the device first initializes the terminal, then runs each sale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TerminalSaleTest {
    private static final String SERIAL_NUMBER = "53012345";
    private SignedInApp app;
    private TerminalStandIn terminal;
    private PaymentDevice device;
    private TransactionInfo completed;
    private String error;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp(101);
        // 5000 is the decline limit in cents, so 12.34 is approved and 75.00 is declined.
        terminal = new TerminalStandIn(5000, SERIAL_NUMBER);
        // The settings are written before the device is built and connected, so they are in place
        // when it connects.
        terminal.saveAsPinPad();
        // The constructor that DeviceManager.initializeDevices calls: merchant id, password token, tips.
        DBCompany company = DBCompany.currentCompany();
        device = new PaxPaymentDevice(RuntimeEnvironment.getApplication(), company.getCreditCardMerchantId(), company.getCreditCardPasswordToken(), false);
        device.setTransactionListener(new PaymentDevice.PinPadTransactionListener() {
            public void onPinPadReady() {}
            public void onPinPadSignatureRequested() {}
            public void onPinPadTransactionCompleted(TransactionInfo transactionInfo) { completed = transactionInfo; }
            public void onPinPadConnected() {}
            public void onPinPadDisconnected() {}
            public void onPinPadMessageReceived(String message, boolean isAlert) {}
            public void onPinPadError(String message) { error = message; }
        });
        device.connect();
    }

    @After
    public void tearDown() throws Exception {
        device.disconnect();
        device.close();
        terminal.close();
        app.close();
    }

    private void pay(double amount) throws InterruptedException {
        // Both fields are cleared so that a result left from the previous sale cannot end the wait
        // early.
        completed = null;
        error = null;
        device.beginTransactionWithAmount(amount);
        // Polls for up to 30 seconds. idleMainLooper runs tasks queued on Robolectric's main
        // looper, which would otherwise never run in a test. If time runs out, both fields stay
        // null and the assertions fail.
        for (long end = System.currentTimeMillis() + 30000; completed == null && error == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void saleIsApprovedForItsAmountAndDeclinedAboveTheLimit() throws Exception {
        pay(12.34);
        assertEquals(null, error);
        assertTrue(completed.mIsSuccessful);
        assertEquals(12.34, completed.mApprovedAmount, 0.001);
        assertEquals("A00001", completed.mAuthorizationCode);
        assertEquals("VISA", completed.mCardType);
        String receipt = completed.getReceiptDataString();
        // The receipt JSON must show chip entry and a terminal id equal to the serial number the
        // terminal was given.
        assertTrue(receipt, receipt.contains("\"POSEntryMode\":\"ICC\"") && receipt.contains("\"TerminalId\":\"" + SERIAL_NUMBER + "\""));

        pay(75.00);
        // 75.00 is 7500 cents, above the 5000 limit, so the terminal answers with code 000100 and
        // DECLINE.
        assertEquals("DECLINE, error code: 000100.", error);

        // A zero amount is reported with this error text.
        pay(0);
        assertEquals("Payment amount cannot be negative", error);
    }

    @Test
    public void saleAfterAZeroAmountIsStillRun() throws Exception {
        // Starting with the rejected zero amount checks that the rejection leaves the device able
        // to run the next sale.
        pay(0);
        assertEquals("Payment amount cannot be negative", error);

        pay(12.34);
        assertEquals(null, error);
        assertTrue(completed != null && completed.mIsSuccessful);
    }

    @Test
    public void cancelTappedAfterASaleLeavesTheNextSaleToTheTerminal() throws Exception {
        pay(12.34);
        assertTrue(completed.mIsSuccessful);
        // Cancel is tapped after the sale has already completed; the next sale must still be
        // approved.
        device.cancelTransaction();

        pay(12.34);
        assertEquals(null, error);
        assertTrue(completed.mIsSuccessful);
    }
}
