/*
 * Runs a Robolectric test that attaches a printer-class USB device to the shadow UsbManager and
 * starts DeviceManager's printer discovery. It then answers the permission request with the app's
 * own pending USB-permission broadcast and polls until an ICRPrinter is among the connected
 * printers. Discovery and the grant advance only while the main looper is idled, so settle()
 * alternates idling with short sleeps. t625Connected() is the condition for both the polling loop
 * and the first assertion. The last check scans registered receivers for a second permission
 * action.
 */
package com.velmeren.Devices.T625;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * A T625's built-in printer connects as the printer settings' search connects it: DeviceManager's
 * discovery finds it on USB, the system grants the permission that it asks for, and the printer
 * sets up the T-series device up to the USB connector of its printer.
 */
@RunWith(RobolectricTestRunner.class)
public class T625PrinterTest {

    @Test
    public void builtInPrinterConnectsUpToItsUsbConnector() throws Exception {
        // Android creates the manifest's content providers when the process starts; Robolectric
        // leaves that to the test.
        Robolectric.setupContentProvider(com.activeandroid.content.ContentProvider.class, "com.velmeren");
        Application app = RuntimeEnvironment.getApplication();
        // The printer class on the interface is what lets discovery pick it out. Its two bulk
        // endpoints are OUT (0x01) and IN (0x81, with the direction bit set), each with 64-byte
        // packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // The device carries the single configuration built above, and its serial reader answers
        // null for any package.
        UsbDevice t625 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0619, 0x0116, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        // Attaches the device to the shadow UsbManager so discovery can list it; the boolean is
        // the shadow's permission flag for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(t625, true);
        // The USB service, as DeviceManager's service connection hands it on in a register.
        UsbService usbService = Robolectric.setupService(UsbService.class);
        // The service is registered before discovery starts, so it is already in place when the
        // first settle() runs discovery's posted work.
        UsbService.setCurrentService(usbService);

        // Only starts discovery; the work it posts runs during the following settle().
        DeviceManager.startPrintersDiscovery(null);
        settle();
        // The system answers the printer's permission request through the intent that it came with.
        PendingIntent permissionRequest = PendingIntent.getBroadcast(app, 0,
                new Intent("android.hardware.usb.action.USB_PERMISSION_STATUS").setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        // The device extra and the granted flag are what a permission receiver reads, as in the
        // system's own answer.
        permissionRequest.send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, t625).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Each round settles for about 10 × 40 ms = 400 ms, so the loop gives up after roughly 50
        // rounds (20 s). The assertion after it then decides.
        for (long end = System.currentTimeMillis() + 20000; !t625Connected() && System.currentTimeMillis() < end; ) {
            settle();
        }

        // The message is the list's text, so a failure shows which printers did connect.
        assertTrue(DeviceManager.getConnectedPrinters().toString(), t625Connected());
        // The printer's USB connector has asked for the device and waits for its own answer.
        boolean connectorWaits = false;
        // The |= keeps the result true once any receiver matches, so the order of the receivers
        // does not matter.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            connectorWaits |= receiver.intentFilter.hasAction("com.google.android.HID.action.USB_PERMISSION");
        }
        assertTrue(connectorWaits);
    }

    /**
     * True as soon as any connected printer is an ICRPrinter; an empty list gives false.
     */
    private static boolean t625Connected() {
        for (Printer printer : DeviceManager.getConnectedPrinters()) {
            if (printer instanceof ICRPrinter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each idle runs what background threads posted during the previous sleep, so ten rounds give
     * about 400 ms for such work to land.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
    }
}
