/*
 * Callback made once a USB device is open after permission was granted.
 */
package com.norvator.api.tseries.connector;

/**
 * Told when a USB device has been opened after its permission was granted.
 */
public interface IUsbDeviceReady {
    void UsbDeviceReady();
}
