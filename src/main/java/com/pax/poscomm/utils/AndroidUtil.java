/*
 * Queries PackageManager for installed packages: it lists their names, filters them by prefix,
 * checks whether a given package is present, and finds packages whose services answer an intent
 * action. isPackageInstalled does an exact lookup of one name. lookForApp scans the full list and
 * compares names ignoring case. Results cover only the packages the platform's visibility rules
 * let this app see.
 */
package com.pax.poscomm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {


    /**
     * Flags 0 request basic package info only. The order of the result is whatever PackageManager
     * returns.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<String> names = new ArrayList<>();
        for (PackageInfo info : packageInfoList) {
            names.add(info.packageName);
        }
        return names;
    }

    /**
     * Lists one entry per matching service, so a package exporting two services for the action
     * appears twice.
     */
    private static List<String> getPackageNameList(Context context, String action){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(action);

        List<ResolveInfo> serviceInfoList = packageManager.queryIntentServices(intent, 0);

        List<String> packageNameList = new ArrayList<>();
        for(ResolveInfo serviceInfo : serviceInfoList){
            packageNameList.add(serviceInfo.serviceInfo.packageName);
        }
        return packageNameList;
    }

    /**
     * A null or empty name returns false without querying. NameNotFoundException is the only
     * signal of absence that is handled.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, 0);
            CommLog.print("installed:" + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            CommLog.print("not installed:" + packageName);
            return false;
        }
    }

    /**
     * Unlike isPackageInstalled, this compares names ignoring case. A null name matches nothing
     * and returns false.
     */
    public static boolean lookForApp(Context context,String packageName){

        PackageManager packageManager = context.getPackageManager();

        List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);

        for (int packageIndex = 0; packageIndex < pkgList.size(); packageIndex++) {

            PackageInfo pkgInfo = pkgList.get(packageIndex);
            if(pkgInfo.packageName.equalsIgnoreCase(packageName)){
                return true;
            }
        }
        return false;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Installed packages whose name starts with the prefix.
     */
    public static List<String> lookForApps(Context context, String prefix) {
        List<String> apps = new ArrayList<>();
        for (String name : getInstalledPackageNames(context)) {
            if (name.startsWith(prefix)) {
                apps.add(name);
            }
        }
        return apps;
    }

    public static List<String> lookForAppsWithAction(Context context,String appAction){

        return getPackageNameList(context,appAction);
    }

}
