package com.ixnevan.teamviewerlib.helper;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.List;

/**
 * @brief device info class.
 * 
 *        This class provides methods for querying the devicename the
 *        manufacturer the serial ...
 * 
 */
public final class DeviceInfo2
{
    /**
     * getHostName().
     * 
     * get the hostname of the device.
     * @return the hostname of the device or null on error.
     */
    public static String getHostName()
    {
        // Runs the system property query through a shell and only the first output line is used;
        // an empty or null result yields null.
        List<String> lines = HelperFuncs.execLines("getprop net.hostname");
        if (lines != null && lines.size() > 0) {
            return lines.get(0);
        }
        return null;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    public static String getManufacturer()
    {
        String string = Build.MANUFACTURER;
        // Falls back to the brand when the manufacturer is missing or empty; if both are empty the
        // result is null, never an empty string.
        if (string == null || string.isEmpty()) {
            string = Build.BRAND;
            if (string == null || string.isEmpty()) {
                string = null;
            }
        }
        return string;
    }

    public static String getDeviceId2()
    {
        // Without the phone-state permission no identifier is requested and null is returned.
        if (HelperFuncs.hasPermission(AppContextHelper.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            Object service = AppContextHelper.getSystemService(Context.TELEPHONY_SERVICE);
            // The instanceof check also covers a null service, so a missing telephony service
            // returns null instead of throwing.
            if (service instanceof TelephonyManager) {
                TelephonyManager manager = (TelephonyManager)service;
                return manager.getDeviceId();
            }
        }
        return null;
    }

    public static String getSerial()
    {
        return Build.SERIAL;
    }
}
