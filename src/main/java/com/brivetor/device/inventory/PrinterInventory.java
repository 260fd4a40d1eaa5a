/*
 * Records the printer found on the device and answers capability questions about it. Platform
 * collection sets a fixed printer for two PayPoint platforms, and a USB vendor-ID match replaces
 * the stored printer. Whichever collection step runs last therefore decides the result, and
 * clearInventory resets it.
 */
package com.brivetor.device.inventory;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.brivetor.device.enums.ConnectionType;
import com.brivetor.device.enums.EloPlatform;

class PrinterInventory {
    private static final String TAG = "PrinterInventory";
    private Context context;
    private PrinterDevice printerDevice;
	private int numCashDrawersSupported;

    PrinterInventory(Context context){
        this.context = context;
    }

    void clearInventory()
    {
        printerDevice = null;
        numCashDrawersSupported = 0;
    }

    void collectPlatformDevice(EloPlatform platform)
    {
        // A null platform throws here, since switching on a null enum fails.
        switch (platform)
        {
            case PAYPOINT_REFRESH:
            case PAYPOINT_1:
                printerDevice = PrinterDevice.RONGTA;
                break;
            // Other platforms leave printerDevice as it was, so their printer can only come from a
            // USB match.
            default:
                break;
        }
    }

   void collectUsbDevice(UsbDevice device) {
        PrinterDevice printerDev = PrinterDevice.findDevice(device.getVendorId());
        if( printerDev != null)
        {
            printerDevice = printerDev;
        }
    }

    boolean hasPrinter()
    {
        return (printerDevice != null);
    }

    PrinterSupported getDeviceType()
    {
        return (printerDevice != null) ? printerDevice.getDeviceType() : null;
    }

    /**
     * This query has no hasPrinter guard, unlike its neighbours, so call it only after hasPrinter
     * returns true.
     */
    int	numCashDrawersSupported() { return printerDevice.numCashDrawersSupported(); }

    ConnectionType connectionType(){ return (hasPrinter() ? printerDevice.connectionType() : null); }

    /**
     * Both flags are false when no printer is stored.
     */
    boolean isChineseModeSupported() { return hasPrinter() && printerDevice.isChineseModeSupported();  }

    boolean isPaperOutSupported() { return hasPrinter() && printerDevice.isPaperOutSupported(); }
}
