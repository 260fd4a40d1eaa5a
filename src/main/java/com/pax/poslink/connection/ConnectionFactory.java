/*
 * Picks the link to the integrated payment device. On PAX Android it tries opening the
 * PaxPortManager-backed connection, and a non-negative open result selects it; otherwise the
 * PaxUsbConnection singleton is used. USB availability is tested separately with a trial testOpen
 * followed by close.
 */
package com.pax.poslink.connection;

import android.content.Context;

import com.pax.poscomm.utils.PlatformUtils;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ConnectionFactory {

    /**
     * The probe closes the connection right after opening it, so the connection that is returned
     * is closed and the caller must open it again.
     */
    static boolean checkIntegratedSupport(Context context) {
        boolean ret = false;
        if (PlatformUtils.isPAXAndroid()) {
            PaxIntegrateDeviceConnection connection = PaxIntegrateDeviceConnection.getInstance(context);
            int res = connection.open();
            connection.close();
            if (res >= 0)
                ret = true;
        } else {
            LogStaticWrapper.getLog().v("USB Port Not Support");
        }
        return ret;
    }

    public static INormalConnection createInternalConnection(Context context, String usbDeviceName) {
        boolean supportPortManager = checkIntegratedSupport(context, usbDeviceName);
        LogStaticWrapper.getLog().v("Support PortManager: " + supportPortManager);
        // The device name is recorded on the USB singleton before the choice is made, so a
        // fallback to USB uses that name.
        PaxUsbConnection.getInstance(context).setUsbDeviceName(usbDeviceName);
        return supportPortManager ? PaxIntegrateDeviceConnection.getInstance(context) : PaxUsbConnection.getInstance(context);
    }

    public static boolean supportUSB(Context context) {
        PaxUsbConnection pc = PaxUsbConnection.getInstance(context);
        // A negative testOpen result means no usable USB port; the port is closed either way.
        int res = pc.testOpen("");
        pc.close();
        return res >= 0;
    }

    public static boolean supportUSB(Context context, String usbDeviceName) {
        PaxUsbConnection pc = PaxUsbConnection.getInstance(context);
        int res = pc.testOpen(usbDeviceName);
        pc.close();
        return res >= 0;
    }

    public static INormalConnection createInternalConnection(Context context) {
        boolean supportPortManager = checkIntegratedSupport(context);
        LogStaticWrapper.getLog().v("Support PortManager: " + supportPortManager);
        return supportPortManager ? PaxIntegrateDeviceConnection.getInstance(context) : PaxUsbConnection.getInstance(context);
    }

    static boolean checkIntegratedSupport(Context context, String usbDeviceName) {
        boolean ret = false;
        if (PlatformUtils.isPAXAndroid()) {
            PaxIntegrateDeviceConnection connection = PaxIntegrateDeviceConnection.getInstance(context);
            int res = connection.open();
            connection.close();
            if (res >= 0)
                ret = true;
        } else {
            LogStaticWrapper.getLog().v("USB Port Not Support");
        }
        return ret;
    }

}
