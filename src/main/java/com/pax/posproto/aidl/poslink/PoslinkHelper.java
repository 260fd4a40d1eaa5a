/*
 * Picks the installed host package to bind to, and wraps and unwraps the JSON envelope sent over
 * the poslink link. resolvePackage is called from the PoslinkProxy constructor, while
 * buildJsonMessage and extractMessage run on each write and read.
 */
package com.pax.posproto.aidl.poslink;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poscomm.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PoslinkHelper {
    public static final String TERMLINK_PACKAGE = "com.pax.us.pay.std.termlink";
    public static final String P2PE_PACKAGE = "com.pax.us.pay.std.broadpos.p2pe";

    public static String resolvePackage(Context context, String packageName, boolean hasCallbackChannel) throws MultipleHostException {
        // With no package configured, the host is looked up among the apps that declare the
        // poslink action; with zero matches the method falls through and returns an empty string.
        if (TextUtils.isEmpty(packageName)) {
            List<String> supportedApps = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            String currentPkg = context.getPackageName();
            if (supportedApps.size() == 1) {
                if (isPaxPackage(currentPkg)) {
                    return "";
                } else {
                    return supportedApps.get(0);
                }
            } else if (supportedApps.size() > 1) {
                // With several candidates, the P2PE host is set aside first. If the termlink host
                // is among the rest, or two or more others remain, MultipleHostException is
                // thrown. Example: the candidates are P2PE and one other app X; after the removal
                // only X is left, so a caller outside the two prefixes gets X and a caller inside
                // them gets P2PE.
                if (supportedApps.contains(P2PE_PACKAGE)) {
                    supportedApps.remove(P2PE_PACKAGE);
                    if (supportedApps.contains(TERMLINK_PACKAGE)) {
                        throw new MultipleHostException();
                    } else if (supportedApps.size() > 1) {
                        throw new MultipleHostException();
                    } else if (supportedApps.size() == 1) {
                        if (isPaxPackage(currentPkg)) {
                            return P2PE_PACKAGE;
                        } else {
                            return supportedApps.get(0);
                        }
                    }
                } else {
                    throw new MultipleHostException();
                }
            }
        } else {
            // A configured package is used only if it is installed; otherwise the result is an
            // empty string.
            if (AndroidUtil.lookForApp(context, packageName)) {
                return packageName;
            } else {
                return "";
            }
        }
        return "";
    }

    private static boolean isPaxPackage(String packageName) {
        return packageName.startsWith("com.pax.us.pay.std") ||
                packageName.startsWith("com.pax.emea.pay.std");
    }


    public static String buildJsonMessage(Context context, String data) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put(PoslinkKeys.MSG, data);
        requestJson.put(PoslinkKeys.VERSION, PoslinkKeys.PROTOCOL_VERSION);


        requestJson.put(PoslinkKeys.APP_UNIQUE, context.getPackageName());
        return requestJson.toString();
    }

    public static String extractMessage(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        return json.getString(PoslinkKeys.MSG);
    }

    private static final List<String> AID2_LIST = new ArrayList<String>() {{
        add(P2PE_PACKAGE);
        add(TERMLINK_PACKAGE);
    }};
}
