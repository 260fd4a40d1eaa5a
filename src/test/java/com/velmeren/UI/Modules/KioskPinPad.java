/*
 * Sets up a PAX pin pad for a kiosk and releases it when closed, as a Closeable for
 * try-with-resources. The constructor starts the terminal on localhost and saves it as the pin
 * pad. It then writes a payment device for the current company into DeviceManager's private static
 * field by reflection. finalizedOrder polls the database while the app works. close() closes that
 * device, clears the field and stops the terminal.
 */
package com.velmeren.UI.Modules;

import android.content.Context;

import com.activeandroid.query.Select;
import com.pax.poslink.TerminalStandIn;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Helpers.DeviceManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * A kiosk's PAX pin pad: the terminal stand-in on 127.0.0.1, set up as the PAX pin pad settings
 * save it, and the kiosk's payment device built as DeviceManager.initializeDevices builds it for a
 * PAX merchant, from the synced company's merchant id and password token (the build's walk-in app
 * config, a display, initializes no devices).
 */
final class KioskPinPad implements Closeable {
    private static final String SERIAL_NUMBER = "53012345";
    private final TerminalStandIn mTerminal;

    KioskPinPad(Context context) throws Exception {
        mTerminal = new TerminalStandIn(100000, SERIAL_NUMBER);
        mTerminal.saveAsPinPad();
        DBCompany company = DBCompany.currentCompany();
        // Needs a current company whose merchant id and password token have been synced, so the
        // app must be signed in and synced before this is built.
        setDefaultPaymentDevice(new PaxPaymentDevice(context, company.getCreditCardMerchantId(), company.getCreditCardPasswordToken(), false));
    }

    /** The kiosk's order once it is finalized (paid and placed), or as it stands after 30 seconds. */
    DBOrder finalizedOrder() throws InterruptedException {
        DBOrder order = null;
        // Stops as soon as the single order read is finalized. If none is finalized within 30 s,
        // the last read is returned, which may be null or unfinished.
        for (long end = System.currentTimeMillis() + 30000; (order == null || !order.isFinalized()) && System.currentTimeMillis() < end; ) {
            SignedInApp.settle();
            order = new Select().from(DBOrder.class).executeSingle();
        }
        return order;
    }

    @Override
    public void close() throws IOException {
        try {
            // The device is closed before the static field is cleared. The terminal closes in
            // finally, so it stops even when closing or reflection fails.
            DeviceManager.getDefaultPaymentDevice().close();
            setDefaultPaymentDevice(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        } finally {
            mTerminal.close();
        }
    }

    private static void setDefaultPaymentDevice(PaxPaymentDevice device) throws ReflectiveOperationException {
        Field field = DeviceManager.class.getDeclaredField("sDefaultPaymentDevice");
        field.setAccessible(true);
        field.set(null, device);
    }
}
