/*
 * Holds one USB device entry's fields as SysBusUsbManager reads them. The IDs stay as the trimmed
 * text of the kernel files, not numbers. Either name may be null when its file was missing or
 * unreadable.
 */
package com.norvator.api.tseries.usb;

/**
 * A USB device as the kernel lists it under /sys/bus/usb/devices: its hexadecimal vendor and
 * product IDs and names.
 */
public class SysBusUsbDevice {
    /**
     * Text exactly as read, e.g. a four-digit hex string; callers must parse it themselves.
     */
    private final String mVid;
    private final String mPid;
    private final String mVendorName;
    private final String mProductName;

    public SysBusUsbDevice(String vid, String pid, String vendorName, String productName) {
        mVid = vid;
        mPid = pid;
        mVendorName = vendorName;
        mProductName = productName;
    }

    public String getVID() {
        return mVid;
    }

    public String getPID() {
        return mPid;
    }

    public String getVendorName() {
        return mVendorName;
    }

    public String getProductName() {
        return mProductName;
    }
}
