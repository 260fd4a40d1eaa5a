// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. Asks for USB permission for the reader that has the given device name.
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class DPFPDDUsbHost {
    public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent permissionIntent, String deviceName) throws DPFPDDUsbException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbManager.getDeviceList().get(deviceName);
        if (device == null) {
            throw new DPFPDDUsbException("No USB device " + deviceName);
        }
        if (usbManager.hasPermission(device)) {
            return true;
        }
        usbManager.requestPermission(device, permissionIntent);
        return false;
    }
}
