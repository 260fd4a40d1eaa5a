/*
 * Detects optional libraries by trying to load one known class from each. The answer is cached in
 * a Boolean field, where null means not yet checked, so each class loader probe runs at most once
 * per field under single-threaded use.
 */
package com.pax.poscomm.utils;

public class LibLoadHelper {

    private static Boolean jSerialCommAvailable;
    private static Boolean gsonAvailable;
    private static Boolean okHttpAvailable;

    public static boolean loadJSerialComm() {

        if (jSerialCommAvailable == null) {
            jSerialCommAvailable = isClassAvailable("com.fazecast.jSerialComm.SerialPort");
        }

        return jSerialCommAvailable;
    }

    public static boolean loadGsonLib() {

        if (gsonAvailable == null) {
            gsonAvailable = isClassAvailable("com.google.gson.Gson");
        }

        return gsonAvailable;
    }

    public static boolean loadOkHttpLib() {

        if (okHttpAvailable == null) {
            // Both classes must be present. && skips the second probe when the first is missing.
            okHttpAvailable = isClassAvailable("okhttp3.OkHttp")
                    && isClassAvailable("okio.ByteString");
        }

        return okHttpAvailable;
    }

    private static boolean isClassAvailable(String className) {

        // Prefers the thread's context class loader and falls back to this class's own loader.
        // loadClass only loads the class and does not initialise it.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = LibLoadHelper.class.getClassLoader();
        }

        try {
            return classLoader.loadClass(className) != null;
        } catch (ClassNotFoundException e) {
            CommLog.v("Load lib error : " + className);
            return false;
        }
    }

}
