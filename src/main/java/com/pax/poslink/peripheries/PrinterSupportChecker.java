/*
 * Reports whether the device has a printer. It loads the system-manager singleton through the
 * runtime class loader, fetches its device-info object and reads that object's integer
 * isPrinterSupport field.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PrinterSupportChecker {

    private static Object loadDeviceInfo(Context context) throws Exception {
        ClassLoader paxClassLoader = NeptuneBase.loadDex(context);
        Class<?> systemManagerClass = paxClassLoader.loadClass("com.pax.api.BaseSystemManager");
        Method method = systemManagerClass.getMethod("getInstance");
        Object managerObject = method.invoke(null);
        method = managerObject.getClass().getMethod("getDeviceInfo");
        return method.invoke(managerObject);
    }

    public static boolean isPrinterSupported(Context context) {
        boolean result = false;

        try {
            Object deviceInfoObject = loadDeviceInfo(context);
            if (deviceInfoObject != null) {
                Field field = deviceInfoObject.getClass().getField("isPrinterSupport");
                field.setAccessible(true);
                // Only the value 1 counts as supported. A null device-info object leaves the
                // result false, and so does any reflection failure, after its stack trace is
                // printed and logged.
                result = field.getInt(deviceInfoObject) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return result;
    }

}
