/*
 * Tracks which barcode reader, if any, was found and answers capability questions about it.
 * clearInventory empties the record, collectUsbDevice is called per USB device to store a reader
 * matched by vendor ID, and collectPlatformDevice stores the platform that enableControl needs
 * later.
 */
package com.brivetor.device.inventory;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.brivetor.device.enums.BcrEnableControl;
import com.brivetor.device.enums.EloPlatform;

class BcrInventory {
    private static final String TAG = "BcrInventory";
    private Context context;
    private BcrDevice bcrDevice;
    private EloPlatform	platform;

    BcrInventory(Context context){
        this.context = context;
    }

    void clearInventory()
    {
        bcrDevice = null;
    }

    void collectPlatformDevice(EloPlatform platform)
    {
        this.platform = platform;
    }

   /**
    * The lookup uses only the vendor ID. A null result keeps any earlier match, so when several
    * USB devices match, the last one collected wins.
    */
   void collectUsbDevice(UsbDevice device) {
        BcrDevice bcrDev = BcrDevice.findDevice(device.getVendorId());
        if( bcrDev != null)
        {
            bcrDevice = bcrDev;
        }
    }

    boolean hasBcr()
    {
        return (bcrDevice != null);
    }

    BcrSupported getDeviceType()
    {
        return (bcrDevice != null) ? bcrDevice.getDeviceType() : null;
    }

    /**
     * With no reader stored, each capability query returns false, so callers need not call hasBcr
     * first.
     */
    boolean bcrSupports2d()
    {
        return (hasBcr() && bcrDevice.supports2d());
    }

    boolean supportsKeyboardMode() { return (hasBcr() && bcrDevice.supportsKeyboardMode());  }

    boolean supportsVComMode() { return (hasBcr() && bcrDevice.supportsVComMode());  }

    boolean canSetKeyboardMode() { return (hasBcr() && bcrDevice.canSetKeyboardMode());  }

    boolean canSetVComMode() { return  (hasBcr() && bcrDevice.canSetVComMode());  }

    /**
     * Returns null when no reader was collected. The platform passed on is whatever
     * collectPlatformDevice last stored.
     */
    BcrEnableControl enableControl(){ return (hasBcr() ? bcrDevice.enableControl(platform) : null); }
}
