/*
 * Drives a device port through a PortManager class that is reached only by reflection. The
 * constructor gets a class loader, takes the PortManager singleton and caches one Method per port
 * operation. Each public method invokes its Method with the channel fixed at construction. Errors
 * from the port arrive wrapped by the reflective call, so methods unwrap the cause, read its
 * exceptionCode and translate it through the native-to-local table. Each method then decides
 * whether to ignore, return or log that code.
 */
package com.pax.poscomm.posapi;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poscomm.posapi.internal.MapBuilder;
import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poscomm.utils.ClassUtils;
import com.pax.poscomm.utils.CommLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class POSApiPortManager {
    public static final byte COM1_CHANNEL = (byte) 0x00;
    public static final byte COM2_CHANNEL = (byte) 0x01;
    public static final byte PINPAD_CHANNEL = (byte) 0x03;
    public static final byte USBDEV_CHANNEL = (byte) 0x0B;
    public static final byte Q20_CHANNEL = (byte) 0x13;
    public static final int ERROR_CHANNEL_IS_OCCUPIED = -0x74;
    public static final int ERROR_CHANNEL_ISNOT_OPEN = -0x67;
    public static final int ERROR_DEVICE_NOT_FIND = -0xd8;
    public static final int ERROR_INVALID_CHANNEL_NUMBER = -0xca;
    public static final int ERROR_NO_AVAILABLE_PORTS = -0xcd;
    public static final int ERROR_TIMEOUT_RECEIVING_DATA = -0x65;

    /**
     * Holds a readable message for every local error code, including -99, which getExceptionCode
     * returns for native codes it does not know.
     */
    public static final Map<Integer,String> EXCEPTION_CODE_MSG_MAP ;
    static {
        EXCEPTION_CODE_MSG_MAP = MapBuilder.<Integer,String> create()
                .put(ERROR_CHANNEL_IS_OCCUPIED, "CHANNEL IS OCCUPIED")
                .put(ERROR_CHANNEL_ISNOT_OPEN, "CHANNEL IS NOT OPEN")
                .put(ERROR_DEVICE_NOT_FIND, "DEVICE NOT FIND")
                .put(ERROR_INVALID_CHANNEL_NUMBER,"INVALID CHANNEL NUMBER")
                .put(ERROR_NO_AVAILABLE_PORTS, "NO AVAILABLE PORTS")
                .put(ERROR_TIMEOUT_RECEIVING_DATA, "TIMEOUT RECEIVING DATA")
                .put(-99, "UNKNOWN ERROR").build();
    }

    // Maps the PortManager's native exception codes to this class's error codes
    private static final Map<Integer, Integer> EXCEPTION_CODE_MAP = MapBuilder.<Integer, Integer>create()
            //ERROR_CHANNEL_IS_OCCUPIED
            .put(-0x10, ERROR_CHANNEL_IS_OCCUPIED)
            //ERROR_CHANNEL_ISNOT_OPEN
            .put(0x03, ERROR_CHANNEL_ISNOT_OPEN)
            //ERROR_DEVICE_NOT_FIND
            .put(0x10, ERROR_DEVICE_NOT_FIND)
            //ERROR_INVALID_CHANNEL_NUMBER
            .put(0x02, ERROR_INVALID_CHANNEL_NUMBER)
            //ERROR_NO_AVAILABLE_PORTS
            .put(0x05, ERROR_NO_AVAILABLE_PORTS)
            //ERROR_TIMEOUT_RECEIVING_DATA
            .put(-0xff, ERROR_TIMEOUT_RECEIVING_DATA)
            .build();

    private byte portChannel;

    private Object portManagerInstance;

    private Method portOpenMethod;

    private Method portCloseMethod;

    private Method portRecvsMethod;

    private Method portSendsMethod;

    private Method portResetMethod;

    private Method portAvailableDataLenMethod;

    public POSApiPortManager(Context context, byte channel) {
        portChannel = channel;
        try {
            // for poslink
            Class<?> p4class = ClassUtils
                    .getClass("com.pax.poslink.peripheries.NeptuneBase");
            ClassLoader classLoader = null;
            // When the other library's loader class is present, its static loadDex is invoked
            // reflectively with the context; otherwise the local NeptuneBase.loadDex provides the
            // loader.
            if (p4class != null) {
                CommLog.v("Try load poslink PosApi");
                Method methodLoadDex = p4class.getMethod("loadDex",
                        Context.class);
                classLoader = (ClassLoader) methodLoadDex.invoke(null, context);
            } else {
                classLoader = NeptuneBase.loadDex(context);
            }
            Class<?> clazz = classLoader.loadClass("com.pax.api.PortManager");
            Method getInstance = clazz.getMethod("getInstance");
            portManagerInstance = getInstance.invoke(null);

            portOpenMethod = clazz.getMethod("portOpen", byte.class,
                    String.class);
            portCloseMethod = clazz.getMethod("portClose", byte.class);
            portRecvsMethod = clazz.getMethod("portRecvs", byte.class,
                    int.class, int.class);
            portSendsMethod = clazz.getMethod("portSends", byte.class,
                    byte[].class);
            portResetMethod = clazz.getMethod("portReset", byte.class);
            portAvailableDataLenMethod = clazz.getMethod("portAvailableDataLen",
                    byte.class);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }
    }

    /**
     * Expects the unwrapped cause of the reflective call and reads its public int exceptionCode,
     * so a null cause or one without that field throws instead of returning. Example: native 0x05
     * becomes ERROR_NO_AVAILABLE_PORTS (-205), while an unlisted code such as 0x07 is logged and
     * gives -99.
     */
    private static int getExceptionCode(Throwable e)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = e.getClass().getField("exceptionCode");
        int code = field.getInt(e);
        if (EXCEPTION_CODE_MAP.containsKey(code)) {
            return EXCEPTION_CODE_MAP.get(code);
        } else {
            CommLog.e("PortManager Error=" + code);
            return -99;
        }
    }

    public int portAvailableDataLen() {
        try {
            // Number of bytes waiting on the channel; any failure is logged and reported as 0, the
            // same value as an empty buffer.
            return (Integer) portAvailableDataLenMethod.invoke(
                    portManagerInstance, portChannel);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }

        return 0;
    }

    public void portClose() {
        try {
            portCloseMethod.invoke(portManagerInstance, portChannel);
        } catch (Exception e) {
            try {
                // A close that the port rejects as an invalid channel is treated as done and not
                // logged; every other failure is only logged.
                if (getExceptionCode(e.getCause()) == ERROR_INVALID_CHANNEL_NUMBER) {
                    return;
                }
            } catch (Exception ee) {
                // do not care the exception code
            }
            CommLog.exceptionLog(e);
        }
    }

    public int portOpen(String comm) {
        int ret = 0;

        try {
            portOpenMethod.invoke(portManagerInstance, portChannel, comm);
        } catch (Exception e) {
            try {
                // Returns 0 on success, a local code for a mapped native code, -99 for an unknown
                // one, and -1 when no code can be read from the failure.
                ret = getExceptionCode(e.getCause());
            } catch (Exception ee) {
                CommLog.exceptionLog(e);
                ret = -1;
            }
        }

        return ret;
    }

    public byte[] portRecvs(int actuallyLen, int timeOutMs) {
        byte[] result = null;
        try {
            result = (byte[]) portRecvsMethod.invoke(portManagerInstance,
                    portChannel, actuallyLen, timeOutMs);
            return result;
        } catch (Exception e) {
            try {
                int ret = getExceptionCode(e.getCause());
                // Timeouts and unknown codes both count as no data and return an empty array
                // without logging. Any other failure is logged and also ends in an empty array, so
                // an empty result stands for all of these cases.
                if (ret == ERROR_TIMEOUT_RECEIVING_DATA || ret == -99) {
                    result = new byte[0];
                    return result;
                }
            } catch (Exception ee) {
                // do not care the exception code
            }
            CommLog.exceptionLog(e);
        } finally {
            // Runs on every exit, including a successful return, so each receive takes at least 30
            // ms longer.
            SystemClock.sleep(30);
        }
        return new byte[0];
    }

    public int portReset() {
        int ret = 0;
        try {
            portResetMethod.invoke(portManagerInstance, portChannel);
        } catch (Exception e) {
            try {
                ret = getExceptionCode(e.getCause());
                // ERROR_CHANNEL_ISNOT_OPEN is returned without logging. Other mapped codes are
                // logged and returned, and a code that cannot be read is reported as 0, the same
                // as success.
                if (ret == ERROR_CHANNEL_ISNOT_OPEN) {
                    return ret;
                }
            } catch (Exception ee) {
                return 0;
            }
            CommLog.exceptionLog(e);
        }

        return ret;
    }

    public void portSend(byte[] bytes) {
        try {
            portSendsMethod.invoke(portManagerInstance, portChannel, bytes);
            // The 30 ms pause follows only a successful send; failures are logged but never
            // reported to the caller.
            SystemClock.sleep(30);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }
    }
}
