/*
 * Plain holder for an attached printer's numeric IDs and names, with public fields set directly.
 */
package com.norvator.api.tseries.usb;

/**
 * A printer-class USB device that was found attached.
 */
public class UsbPrinter {
    public int mVid;
    public int mPid;
    public String mVendorName;
    public String mProductName;
}
