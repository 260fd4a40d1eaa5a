/*
 * Static shortcuts around the Android Context kept by ContextProvider: initialize stores it, and
 * the remaining methods read it back through getContext and forward one call to it. initialize
 * must run before the rest, because they dereference the stored context.
 */
package com.ixnevan.teamviewerlib.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

public class AppContextHelper {
    public static void initialize(Context c) {
        // Stores the application context rather than the given one, so it outlives any single
        // component.
        com.ixnevan.corelib.bootstrap.ContextProvider.setContext(c.getApplicationContext());
    }

    public static Context getContext() {
        return com.ixnevan.corelib.bootstrap.ContextProvider.getContext();
    }

    /* Context passes through */
    public static Resources getResources2(){
        return getContext().getResources();
    }

    public static String getString2(int resId) {
        return getContext().getString(resId);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    public static Object getSystemService(String name) {
        return getContext().getSystemService(name);
    }

    public static void startActivity2(Intent intent) {
        getContext().startActivity(intent);
    }
}
