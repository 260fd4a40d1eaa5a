package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.TransactionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Card sales from the app's PaxPaymentDevice, built as DeviceManager builds it, to the terminal
 * stand-in on 127.0.0.1, set up as the PAX pin pad settings save it: the device first initializes
 * the terminal, then runs each sale.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSaleTest {
    private static final String SERIAL_NUMBER = "53012345";
    private TerminalStandIn terminal;
    private PaymentDevice device;
    private TransactionInfo completed;
    private String error;

    @Before
    public void setUp() throws Exception {
        // Android creates the manifest's content providers when the process starts; Robolectric
        // leaves that to the test.
        Robolectric.setupContentProvider(com.activeandroid.content.ContentProvider.class, "com.velmeren");
        terminal = new TerminalStandIn(5000, SERIAL_NUMBER);
        terminal.saveAsPinPad();
        // The constructor that DeviceManager.initializeDevices calls: merchant id, password token, tips.
        device = new PaxPaymentDevice(RuntimeEnvironment.getApplication(), "", null, false);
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
    }

    private void pay(double amount) throws InterruptedException {
        completed = null;
        error = null;
        device.beginTransactionWithAmount(amount);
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
        assertTrue(receipt, receipt.contains("\"POSEntryMode\":\"ICC\"") && receipt.contains("\"TerminalId\":\"" + SERIAL_NUMBER + "\""));

        pay(75.00);
        assertEquals("DECLINE, error code: 000100.", error);

        pay(0);
        assertEquals("Payment amount cannot be negative", error);
    }
}
