package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * Stand-in for the PAX GL comm library (not served): a link to a USB device attached to this host.
 */
public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);

    ArrayList<IUsbDeviceInfo> getPeerDevice();
}
