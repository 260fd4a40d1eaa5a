/*
 * Builds a snapshot of the device's peripherals in its constructor and answers queries from it.
 * The reader and printer sub-inventories each collect the platform's built-in devices and then
 * look at every attached USB device. Devices attached or removed later are not seen, so a new
 * Inventory is needed to pick them up.
 */
package com.brivetor.device.inventory;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.ProductInfo;
import com.brivetor.device.enums.BcrEnableControl;
import com.brivetor.device.enums.EloPlatform;

/**
 * The peripherals of this device: taken from the platform (the PayPoints have a built-in printer,
 * cash drawer, two-line customer display and card reader) and from the attached USB devices.
 * Collected once, when it is made.
 */
public class Inventory {
    private final BcrInventory bcrInventory;
    private final PrinterInventory printerInventory;
    private final EloPlatform platform;

    public Inventory(Context context) {
        // Both sub-inventories are created before the platform check, so the query methods never
        // meet a null field.
        bcrInventory = new BcrInventory(context);
        printerInventory = new PrinterInventory(context);
        ProductInfo productInfo = DeviceManager.getPlatformInfo();
        platform = productInfo != null ? productInfo.eloPlatform : null;
        // Without platform info nothing is collected, and isEloSdkSupported returns false.
        if (platform == null) {
            return;
        }
        bcrInventory.collectPlatformDevice(platform);
        printerInventory.collectPlatformDevice(platform);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // Every attached USB device is offered to both sub-inventories.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                bcrInventory.collectUsbDevice(device);
                printerInventory.collectUsbDevice(device);
            }
        }
    }

    public boolean isEloSdkSupported() {
        return platform != null;
    }

    public boolean hasBarCodeReader() {
        return bcrInventory.hasBcr();
    }

    public BcrSupported getBcrDeviceType() {
        return bcrInventory.getDeviceType();
    }

    public BcrEnableControl barCodeReaderEnableControl() {
        return bcrInventory.enableControl();
    }

    public boolean barCodeReaderSupportsVComMode() {
        return bcrInventory.supportsVComMode();
    }

    public boolean hasCashDrawer() {
        // A cash drawer counts only if a printer is present and reports at least one drawer.
        return printerInventory.hasPrinter() && printerInventory.numCashDrawersSupported() > 0;
    }

    public boolean hasCfd() {
        return isPaypoint();
    }

    public CfdSupported getCfdDeviceType() {
        return hasCfd() ? CfdSupported.TWO_LINE : null;
    }

    public boolean hasMsr() {
        return isPaypoint();
    }

    private boolean isPaypoint() {
        // Only PAYPOINT_2 and PAYPOINT_REFRESH count, so on any other platform hasCfd and hasMsr
        // are false and getCfdDeviceType returns null.
        return platform == EloPlatform.PAYPOINT_2 || platform == EloPlatform.PAYPOINT_REFRESH;
    }
}
