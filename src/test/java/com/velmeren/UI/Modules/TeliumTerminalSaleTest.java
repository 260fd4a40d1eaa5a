/*
 * Runs card sales through a Telium payment device against a local terminal at 127.0.0.1. setUp
 * signs in as the stylist to company 103 and starts the terminal. The test builds the device by
 * reflection from the company's merchant type, registers it as the pin pad page's default, enters
 * and checks the address and port, and saves. pay then connects, starts a sale and settles until
 * the listener reports a result or an error. closeTerminal disconnects and closes the device,
 * clears the page's default and closes the terminal.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.Ingenico.Telium.TeliumTerminalStandIn;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * Card sales on the Telium pin pad of the salon (103, a Telium merchant): the device built as
 * DeviceManager.initializeDevices builds it from the synced company, its address and port typed on
 * its settings page and checked with Test connection, the terminal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TeliumTerminalSaleTest extends ModuleTest {
    private TeliumTerminalStandIn mTerminal;
    private PaymentDevice mDevice;
    /**
     * Set only by the listener's completion callback, and cleared by pay before each payment.
     */
    private TransactionInfo mCompleted;
    private String mError;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103);
        mTerminal = new TeliumTerminalStandIn(5000);
    }

    @After
    public void closeTerminal() throws Exception {
        // Null when the test failed before the device was built. Only the terminal is closed then.
        if (mDevice != null) {
            mDevice.disconnect();
            mDevice.close();
            PinPadSettingsPage.setDefaultPaymentDevice(null);
        }
        mTerminal.close();
    }

    @Test
    public void saleIsApprovedWithItsReceiptDataDeclinedAboveTheLimitAndRefusedAtZero() throws Exception {
        // The device class of the company's merchant type, with its merchant id, password token and tips
        // (the salon has no customer display to take them).
        DBCompany company = DBCompany.currentCompany();
        // The private static lookup is reached by reflection, so the device class is the one the
        // app picks for this merchant type.
        Method deviceClass = DeviceManager.class.getDeclaredMethod("getPaymentDeviceClassForMerchantType", DBCompany.MerchantType.class);
        deviceClass.setAccessible(true);
        // invoke takes a null receiver because the method is static. The class needs a constructor
        // taking a Context, two Strings and a boolean, or getDeclaredConstructor throws.
        mDevice = (PaymentDevice) ((Class<?>) deviceClass.invoke(null, company.getMerchantType()))
                .getDeclaredConstructor(Context.class, String.class, String.class, boolean.class)
                .newInstance(mApp.activity.getApplicationContext(), company.getCreditCardMerchantId(), company.getCreditCardPasswordToken(),
                        company.tipsEnabled && !company.isCheckPrintEnabled());
        PinPadSettingsPage.setDefaultPaymentDevice(mDevice);

        PinPadSettingsPage page = new PinPadSettingsPage(mApp);
        page.type(R.id.ipAddressItem, "127.0.0.1");
        page.enter(R.id.portNumberItem, mTerminal.getPort());
        assertEquals("Connection established", page.tapForAlert("Test connection"));
        // Saved before paying, so the payments below run with the page's saved settings.
        page.save();

        // 12.34 is approved and 75.00 is declined, so the terminal's approval limit lies between
        // them. 0 ends with the error message asserted below.
        pay(12.34);
        assertEquals(null, mError);
        assertTrue(mCompleted.mIsSuccessful);
        assertEquals(12.34, mCompleted.mApprovedAmount, 0.001);
        assertEquals("T00001", mCompleted.mAuthorizationCode);
        assertEquals("Visa", mCompleted.mCardType);
        String receipt = mCompleted.getReceiptDataString();
        assertTrue(receipt, receipt.contains("\"TransType\":\"SALE\",\"TransStatus\":\"Approved\"")
                && receipt.contains("\"MaskedPan\":\"************1111\",\"CardType\":\"Visa\",\"CardholderName\":\"CARDHOLDER/TEST\""));

        pay(75.00);
        // Only the suffix after the colon is fixed. The start of the message is not checked.
        assertTrue(mError, mError.endsWith(": Declined by host or by card"));

        pay(0);
        assertEquals("Payment amount cannot be negative", mError);
    }

    /** A payment as the app's pin pad payment page runs it: connected for it, disconnected on its result or error. */
    private void pay(double amount) throws InterruptedException {
        // Both fields are reset so a result from the previous payment cannot end this one's wait.
        mCompleted = null;
        mError = null;
        // Replaces any earlier listener. Only completion and error are recorded, and the other
        // callbacks do nothing.
        mDevice.setTransactionListener(new PaymentDevice.PinPadTransactionListener() {
            public void onPinPadReady() {}
            public void onPinPadSignatureRequested() {}
            public void onPinPadTransactionCompleted(TransactionInfo transactionInfo) { mCompleted = transactionInfo; }
            public void onPinPadConnected() {}
            public void onPinPadDisconnected() {}
            public void onPinPadMessageReceived(String message, boolean isAlert) {}
            public void onPinPadError(String message) { mError = message; }
        });
        mDevice.connect();
        mDevice.beginTransactionWithAmount(amount);
        // Waits up to 30 seconds of wall time, about one second per settle, until either field is
        // set. After a timeout both stay null, and disconnect still runs.
        for (long end = System.currentTimeMillis() + 30000; mCompleted == null && mError == null && System.currentTimeMillis() < end; ) {
            SignedInApp.settle();
        }
        mDevice.disconnect();
    }
}
