package com.pax.poslink.usb;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.uart.UartConnection;

import java.lang.reflect.Constructor;

public class UartConnectionAndroid extends UartConnection {
    private final Context context;

    public UartConnectionAndroid(String portName, String baudRate, Context context) {
        super(portName, baudRate);
        this.context = context;
    }

    private boolean initCommonSerialPort() {
        // Looked up by name, giving null if the class is absent or its constructor fails.
        m_uart = (ASerialPort) getClassInstance("com.pax.poslink.uart." + "CommonSerialPort", new Class[]{Context.class}, context);
        return m_uart != null;
    }

    /**
     * to load classes with providing the package name
     *
     * @param className      the class full name
     * @param parameterTypes parameter class objects of the constructor which you want to use to instantiate
     * @param args           provide params
     * @param <T>            the type of the created instance
     * @return the instance if success or null if not
     */
    public static <T> T getClassInstance(String className, Class[] parameterTypes, Object... args) {
        // Every failure returns null. setAccessible allows non-public constructors.
        try {
            Class<T> classInstance = UartConnectionAndroid.loadClassByName(className);
            if (classInstance != null) {
                Constructor<T> constructor = classInstance.getDeclaredConstructor(parameterTypes);
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int open() {
        if (!initCommonSerialPort()) {
            String model = Build.MODEL;
            // The fallback port is used only on model "A80" or models starting with "E". Other
            // devices get -10 without calling super.open.
            if (model.equals("A80") || model.startsWith("E"))
                m_uart = new serialPort_Android(context);
            else
                return -10;
        }
        return super.open();
    }

    private static <T> Class<T> loadClassByName(String cls) {
        Class<T> classInstance = null;
        try {
            classInstance = (Class<T>) Class.forName(cls);

        } catch (Exception e) {// cannot find the class, just return null
        }
        return classInstance;
    }

}
