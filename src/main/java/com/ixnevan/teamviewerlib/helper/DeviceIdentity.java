/*
 * Supplies two device identifiers, the IMEI and the Wi-Fi MAC address, each read at most once and
 * then kept in a static cache. Both readers fall back to zero-filled strings when the value cannot
 * be obtained, and those fallbacks are cached too, so later calls never retry. The only exception
 * is the IMEI check: when it throws, nothing is cached and the next call reads again. The MAC
 * reader may switch Wi-Fi on temporarily and polls for up to five seconds, so the first call can
 * block the calling thread.
 */
package com.ixnevan.teamviewerlib.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.LibraryConfig;
import com.ixnevan.teamviewerlib.exceptions.InvalidDeviceIdException;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public class DeviceIdentity {
    private static String cachedMacAddress;
    private static String cachedImei;

    /**
     * Gets this devices MAC address.
     * @return the MAC address without colons, or a zero-filled string if it cannot be read.
     */
    public static String getMacAddress() {
        // A zero-filled fallback is also stored here, so a failed first read is never repeated.
        if (cachedMacAddress == null) {
            cachedMacAddress = readMacAddress();
        }
        return cachedMacAddress;
    }

    /**
     * Gets IMEI identifier of the device. Needs read-phone-state permission; otherwise returns
     * a zero-filled string.
     *
     * @return IMEI identifier of the device
     * @throws InvalidDeviceIdException if the device reports a known invalid IMEI
     */
    public static String getImei() throws InvalidDeviceIdException {
        // When readImei throws, cachedImei stays null and the next call performs the whole read
        // again.
        if (cachedImei == null) {
            cachedImei = readImei();
        }
        return cachedImei;
    }

    private static String readImei() throws InvalidDeviceIdException {
        String imeistring = null;

        // With the permission granted, the telephony value is used, even if
        // LibraryConfig.useDefaultImei is set.
        if (AppContextHelper.getContext()
                .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) AppContextHelper.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // getDeviceId may return null, for example on devices without telephony, and the
                // null check below handles that.
                imeistring = telephonyManager.getDeviceId();
            }
        } else if (LibraryConfig.useDefaultImei) {
            imeistring = "0000000";
        } else {
            Logging.error("MIDHandler", "Missing permission for PHONE STATE");
        }

        // A null value, whether from a missing service, a null device id or a missing permission
        // without the default flag, becomes the zero string.
        if (imeistring == null) {
            Logging.info("MIDHandler", "could not determine IMEI");
            imeistring = "0000000";
        } else if ("004999010640000".equals(imeistring)) {
            throw new InvalidDeviceIdException("IMEI " + imeistring + " is not valid");
        }

        return imeistring;
    }

    private static String readMacAddress() {
        String resultingMacAddressString = null;
        WifiManager wiFiManager = (WifiManager) AppContextHelper.getSystemService(Context.WIFI_SERVICE);
        if (wiFiManager != null) {  // has WiFi
            // Without CHANGE_WIFI_STATE the Wi-Fi state is never toggled, and the loop just polls
            // the current state.
            boolean hasPermission = AppContextHelper.getContext()
                    .checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                    == PackageManager.PERMISSION_GRANTED;
            //get wifi state
            boolean isWlanOn = wiFiManager.isWifiEnabled();
            //if wifi is off, turn it on while reading and turn it off again when we are done
            if (!isWlanOn && hasPermission) {
                wiFiManager.setWifiEnabled(true);
            }
            // Polls every 100 ms until a non-null address arrives or 5000 ms of elapsed realtime
            // pass, which is about 50 attempts.
            long timeOut = SystemClock.elapsedRealtime() + 5000;
            do {
                // From Android M onward the address is read from the sysfs wlan0 file instead of
                // from WifiInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultingMacAddressString = readWlanMacAddress();
                } else {
                    resultingMacAddressString = wiFiManager.getConnectionInfo().getMacAddress();
                }
                if (resultingMacAddressString == null) {
                    try {
                        // An interrupt is swallowed and the interrupt flag is not restored, so
                        // polling continues until the timeout.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        //interrupted will just continue;
                    }
                } else {
                    break;
                }
            } while (SystemClock.elapsedRealtime() < timeOut);
            //turn Wifi off again if it was off
            if (!isWlanOn && hasPermission) {
                wiFiManager.setWifiEnabled(false);
            }
        } else {
            Logging.error("MIDHandler", "error obtaining mac address: WifiManager is null");
        }
        String returnValue;
        if (resultingMacAddressString != null) {
            // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", 12 characters
            // long like the zero fallback.
            returnValue = resultingMacAddressString.replace(":", "");
        } else {
            returnValue = "000000000000";
            Logging.error("MIDHandler", "error obtaining mac address");
        }
        return returnValue;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static String readWlanMacAddress() {
        String readString = HelperFuncs.readFirstLine("/sys/class/net/wlan0/address");
        String mac = null;
        // Any first line of at least 12 characters is accepted, which includes the 17-character
        // colon form; a shorter or missing line returns null, and the caller then keeps polling.
        if (readString != null && readString.length() >= 12) {
            mac = readString;
        }
        else {
            Logging.error("MIDHandler", "error obtaining mac address: invalid length");
        }
        return mac;
    }
}
