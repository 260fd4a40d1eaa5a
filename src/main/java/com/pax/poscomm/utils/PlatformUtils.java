/*
 * True when Build.MANUFACTURER or Build.BRAND equals "PAX", ignoring case; a null value simply
 * fails its match.
 */
package com.pax.poscomm.utils;

import android.os.Build;

/**
 * Whether the code runs on a PAX Android terminal.
 */
public class PlatformUtils {

    public static boolean isPAXAndroid() {
        return "PAX".equalsIgnoreCase(Build.MANUFACTURER) || "PAX".equalsIgnoreCase(Build.BRAND);
    }
}
