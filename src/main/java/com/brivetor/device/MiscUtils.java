/*
 * Wraps the reflective call to SystemProperties.get, so callers always get a string and never an
 * exception.
 */
package com.brivetor.device;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties is hidden, so it is called by
 * reflection).
 */
class MiscUtils {
    /**
     * The value of the property, or "" when it is not set or cannot be read.
     */
    static String getSysProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
