/*
 * Forwards DES operations to a computing manager class loaded at run time from a dex class loader;
 * its singleton and des method are resolved once by reflection in the constructor.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ComputingBridge implements ComputingApi {


    private Object instance;
    private Method desMethod;

    public ComputingBridge(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class cls = classLoader.loadClass("com.pax.api.ComputingManager");
            instance = loadInstance(cls);
            desMethod = cls.getMethod("des", byte[].class, byte[].class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Failures are not thrown: any exception, including a null method field left by a failed
     * constructor lookup, is logged and an empty array returned, so a zero-length result signals
     * failure.
     */
    @Override
    public byte[] desCrypt(byte[] singleKey, byte[] data, byte mode) {
        try {
            return (byte[]) desMethod.invoke(instance, singleKey, data, mode);

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new byte[0];
        }
    }

    /**
     * getInstance is static, so it is invoked with a null receiver.
     */
    private static Object loadInstance(Class cls) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = cls.getMethod("getInstance");
        return m.invoke(null);
    }
}
