// Replacement for the ActiveAndroid ORM, not served by the registry: reads the application's
// manifest meta-data.
package com.activeandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The meta-data value of the application, or null when it has none under that name. */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? (T) info.metaData.get(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
