/*
 * Checks once whether Gson and OkHttp can be loaded through the current thread's context class
 * loader, and caches each answer for later calls.
 */
package com.pax.posmodel.internal.util;

public class LibLoadHelper {

    /**
     * Null means not yet checked; after the first call the cached value is returned with no new
     * lookup.
     */
    private static Boolean gsonLoaded;
    private static Boolean okHttpLoaded;

    private static boolean classExists(String className) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        boolean isExists = false;
        try {
            Class<?> cls = classLoader.loadClass(className);
            if (cls != null) {
                isExists = true;
            }
        } catch (ClassNotFoundException ignored) {
        }

        return isExists;
    }

    public static boolean loadGsonLib() {
        if (gsonLoaded == null) {
            gsonLoaded = classExists("com.google.gson.Gson");
        }
        return gsonLoaded;
    }

    public static boolean loadOkHttpLib() {
        if (okHttpLoaded == null) {
            // This is true only when both OkHttp and its Okio dependency load.
            okHttpLoaded = classExists("okhttp3.OkHttp") && classExists("okio.ByteString");
        }
        return okHttpLoaded;
    }
}
