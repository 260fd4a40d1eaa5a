package com.ixnevan.corelib.bootstrap;

import android.content.Context;

/**
 * Stand-in for the native core's context holder (com.ixnevan.corelib), because that core is a
 * host library that is not built here. Keeps the application context for the SDK.
 */
public class ContextProvider {
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
