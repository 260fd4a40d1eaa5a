/*
 * Reflection helpers that load a class by name and create an instance through a declared
 * constructor or a public static getInstance method. Constructors are made accessible first, so
 * non-public ones work too. Every failure is logged through CommLog or silently ignored, and the
 * result is null, so callers must check for null.
 */
package com.pax.poscomm.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * @description This class used for get instance from class
 */
public class ClassUtils {

    private static final String TAG = "ClassUtils";

    /**
     * Any exception, including a missing class, yields null. Class.forName also runs the class's
     * static initialisers. The cast is unchecked, so a wrong T only surfaces at the caller as a
     * ClassCastException.
     */
    public static <T> Class<T> getClass(String className) {

        Class<T> clazz = null;
        try {
            clazz = (Class<T>) Class.forName(className);
        } catch (Exception ignored) {
        }

        return clazz;
    }

    private static String getClassHash(Class clazz) {
        return clazz.getSimpleName() + "@" + Integer.toHexString(clazz.hashCode());
    }

    /**
     * paramTypes must match one declared constructor exactly, and initargs must follow the same
     * order. An unknown class, a missing constructor or a throwing constructor all give null.
     */
    public static <T> T getClassInstance(String className, Class[] paramTypes, Object... initargs) {
        Class<T> clazz = getClass(className);
        if (clazz != null) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(paramTypes);
                constructor.setAccessible(true);
                return constructor.newInstance(initargs);
            } catch (Exception e) {
                CommLog.exceptionLog(e);
            }
        }
        return null;
    }

    public static <T> T getClassInstance(String className) {
        return getClassInstance(getClass(className));
    }

    public static <T> T getClassInstance(Class<T> clazz) {
        if (clazz != null) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                CommLog.exceptionLog(e);
            }
        }
        return null;
    }

    public static <T> T getClassSingleton(String className) {
        return getClassSingleton(getClass(className));
    }

    /**
     * getMethod finds only a public getInstance, which may be inherited, with no parameters. It is
     * invoked with a null receiver, so it must be static or the invocation fails and null is
     * returned.
     */
    public static <T> T getClassSingleton(Class<T> clazz) {
        T instance = null;
        if (clazz != null) {
            try {
                Method getInstanceMethod = clazz.getMethod("getInstance");
                instance = (T) getInstanceMethod.invoke(null);
            } catch (Exception e) {
                CommLog.exceptionLog(e);
            }
        }
        return instance;
    }

}
