/*
 * Holds model-name string constants and a helper that reads the terminal serial number through a
 * BaseSystemBridge created on each call.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.device.BaseSystemBridge;
import com.pax.poslink.log.FileLogger;

public class DeviceModel {
    public static final String A60 = "A60";
    public static final String A910S = "A910S";
    public static final String E500 = "E500";

    public static final String A920 = "A920";
    public static final String A920MAX = "A920MAX";
    public static final String A920Pro = "A920Pro";
    public static final String A930 = "A930";
    public static final String SK600 = "SK600";
    public static final String E600 = "E600";
    /**
     * The value is "E600M" rather than the Java name, so comparisons against a reported model
     * string must use this value.
     */
    public static final String E600Mini = "E600M";
    public static final String E700 = "E700";
    public static final String IM30 = "IM30";

    public static final String E800 = "E800";
    public static final String A800 = "A800";
    public static final String SK800 = "SK800";

    public static final String A80 = "A80";
    public static final String SK700 = "SK700";
    public static final String ARIES8 = "Aries8";

    public static String getSN(Context context) {
        // Starts empty so that any failure below, including the bridge constructor throwing,
        // returns "" after the exception is printed and written to the file log.
        String serialNo = "";
        try {
            BaseSystemBridge baseSystem = new BaseSystemBridge(context);
            serialNo = baseSystem.getSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.exception(e);
        }
        return serialNo;
    }
}
