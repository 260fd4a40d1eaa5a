package com.pax.poslink.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Package manager look-ups for the payment apps that the AIDL channels bind to.
 */
public class AndroidUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean lookForApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Installed packages whose name starts with the prefix.
     */
    public static List<String> lookForApps(Context context, String prefix) {
        List<String> result = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.packageName.startsWith(prefix)) {
                result.add(info.packageName);
            }
        }
        return result;
    }

    /**
     * Packages that hold a service answering the action.
     */
    public static List<String> lookForAppsWithAction(Context context, String action) {
        List<String> result = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(action), 0)) {
            if (info.serviceInfo != null && !result.contains(info.serviceInfo.packageName)) {
                result.add(info.serviceInfo.packageName);
            }
        }
        return result;
    }
}
