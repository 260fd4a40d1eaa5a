/*
 * Names the USB printer interface class code and tests a class value against it.
 */
package com.norvator.api.tseries.usb;

/**
 * USB class codes.
 */
public class UsbConstants {
    public static final int USB_CLASS_PRINTER = 7;

    public static boolean isPrinterClass(int interfaceClass) {
        return interfaceClass == USB_CLASS_PRINTER;
    }
}
