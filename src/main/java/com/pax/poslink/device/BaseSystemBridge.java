/*
 * Forwards system-device calls (status, serial number, LEDs, beeps, random bytes, notify light) to
 * a manager class loaded at run time from a dex class loader. The constructor resolves that
 * class's singleton and each needed method once by reflection, and every interface method then
 * invokes the matching method on that singleton. When a call fails, readExceptionCode pulls an
 * integer exceptionCode field off the failure's cause, and toBaseSystemException maps it to an
 * EBaseSystemException constant for the thrown BaseSystemException. The constructor only logs
 * lookup failures, so a method it could not resolve fails later inside its own try block and maps
 * through code -1.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EBaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseSystemBridge implements BaseSystemApi {

    /**
     * Singleton returned by the loaded class's static getInstance and used as the target of every
     * reflective call; it stays null if loading fails.
     */
    private Object instance;
    private Method getBaseStatusMethod;
    private Method readSnMethod;
    private Method ledControlMethod;
    private Method beepMethod;
    private Method beepFrequencyMethod;
    private Method getRandomMethod;
    private Method devNotifyLightMethod;

    /**
     * All lookups share one try block and run in order, so the first missing class or method
     * leaves its own field and every field assigned after it null. The exception is logged rather
     * than thrown, so construction always completes.
     */
    public BaseSystemBridge(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> baseSystemManagerCls = classLoader.loadClass("com.pax.api.BaseSystemManager");

            instance = loadInstance(baseSystemManagerCls);
            // getMethod needs the exact parameter types, so only a ledControl declared with two
            // primitive byte parameters matches.
            ledControlMethod = baseSystemManagerCls.getMethod("ledControl", byte.class, byte.class);

            beepMethod = baseSystemManagerCls.getMethod("beep");
            beepFrequencyMethod = baseSystemManagerCls.getMethod("beepF", byte.class, int.class);

            getBaseStatusMethod = baseSystemManagerCls.getMethod("getBaseStatus");
            getRandomMethod = baseSystemManagerCls.getMethod("pciGetRandom", int.class);
            devNotifyLightMethod = baseSystemManagerCls.getMethod("devNotifyLight", byte.class, byte.class);
            readSnMethod = baseSystemManagerCls.getMethod("readSN");

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }


    /**
     * The null receiver works because getInstance is static; anything it throws arrives wrapped in
     * InvocationTargetException.
     */
    private static Object loadInstance(Class<?> baseSystemCls) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = baseSystemCls.getMethod("getInstance");
        return m.invoke(null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady() throws BaseSystemException {
        try {
            // The boxed result is cast and unboxed for the comparison, so a null status throws
            // NullPointerException, which the catch turns into a BaseSystemException; only status
            // 1 counts as ready.
            Integer status = (Integer) getBaseStatusMethod.invoke(instance);
            return status == 1;
        } catch (Exception e) {
            // Reflection wraps the target's own exception in InvocationTargetException, so the
            // device error sits in the cause. Failures before the call, such as a null method
            // field, have no cause and give code -1.
            int exceptionCode = readExceptionCode(e.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    /**
     * Returns whatever readSN returns, cast to String; unlike setLedMode it does not log the
     * failure before converting it.
     */
    public String getSerialNumber() throws BaseSystemException {
        try {
            return (String) readSnMethod.invoke(instance);
        } catch (Exception ex) {
            int exceptionCode = readExceptionCode(ex.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLedMode(byte mask, BaseSystemManager.LedMode mode) throws BaseSystemException {
        try {
            ledControlMethod.invoke(instance, mask, mode.getMode());
        } catch (Exception ex) {
            LogStaticWrapper.getLog().exceptionLog(ex);
            int exceptionCode = readExceptionCode(ex.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    /**
     * For example 0x63 gives DEVICES_ERR_CONNECT, and -1, which readExceptionCode also returns
     * when it cannot read a code, gives ERROR_CLOCK_CHIP. Any code not listed, such as 0x08, falls
     * through to DEVICES_ERR_UNEXPECTED.
     */
    private EBaseSystemException toBaseSystemException(int exceptionCode) {
        switch (exceptionCode) {
            case 0x61:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
            case 0x62:
                return EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT;
            case 0x63:
                return EBaseSystemException.DEVICES_ERR_CONNECT;
            case 0x64:
                return EBaseSystemException.DEVICES_ERR_NO_SUPPORT;
            case 0x65:
                return EBaseSystemException.DEVICES_ERR_NO_PERMISSION;
            case 0x66:
                return EBaseSystemException.ERROR_DISABLED;
            case 0x01:
                return EBaseSystemException.ERROR_YEAR;
            case 0x02:
                return EBaseSystemException.ERROR_MONTH;
            case 0x03:
                return EBaseSystemException.ERROR_DAY;
            case 0x04:
                return EBaseSystemException.ERROR_HOUR;
            case 0x05:
                return EBaseSystemException.ERROR_MIN;
            case 0x06:
                return EBaseSystemException.ERROR_SECOND;
            case 0x07:
                return EBaseSystemException.ERROR_TIME_LENGTH;
            case -1:
                return EBaseSystemException.ERROR_CLOCK_CHIP;
            case 0x10:
                return EBaseSystemException.ERROR_WRITE_CSN;
        }
        return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
    }


    /**
     * The raw exception is logged before mapping because the thrown BaseSystemException carries
     * only the enum constant, not the original cause.
     */
    @Override
    public void beep() throws BaseSystemException {
        try {
            beepMethod.invoke(instance);
        } catch (Exception ex) {
            LogStaticWrapper.getLog().exceptionLog(ex);
            int exceptionCode = readExceptionCode(ex.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    /**
     * Both arguments go to beepF unchecked; any range checks are left to the target.
     */
    @Override
    public void beepAtFrequency(byte frequencyLevel, int duration) throws BaseSystemException {
        try {
            beepFrequencyMethod.invoke(instance, frequencyLevel, duration);
        } catch (Exception ex) {
            LogStaticWrapper.getLog().exceptionLog(ex);
            int exceptionCode = readExceptionCode(ex.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    /**
     * len is passed straight to pciGetRandom and the returned array is cast without a length
     * check, so callers get whatever size the target produces.
     */
    @Override
    public byte[] getRandomBytes(int len) throws BaseSystemException {
        try {
            return (byte[]) getRandomMethod.invoke(instance, len);
        } catch (Exception e) {
            int exceptionCode = readExceptionCode(e.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }

    @Override
    public void setNotifyLight(byte mask, byte option) throws BaseSystemException {
        try {
            devNotifyLightMethod.invoke(instance, mask, option);
        } catch (Exception e) {
            int exceptionCode = readExceptionCode(e.getCause());
            EBaseSystemException ebse = toBaseSystemException(exceptionCode);
            throw new BaseSystemException(ebse);
        }
    }


    /**
     * Uses getField, so it finds only a public field named exceptionCode, on any exception type
     * that declares one. A null argument, a class without the field, or a field that cannot be
     * read as an int all throw inside the try and give -1.
     */
    private static int readExceptionCode(Throwable e) {
        try {
            Field f = e.getClass().getField("exceptionCode");
            return f.getInt(e);
        } catch (Exception ex) {
            // ignore
        }
        return -1;
    }
}
