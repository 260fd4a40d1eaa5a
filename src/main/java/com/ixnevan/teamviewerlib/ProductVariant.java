/*
 * Reads build-flavour flags from boolean resources once, at class load, and derives a product code
 * and version string from them; the first access therefore needs AppContextHelper to supply
 * resources.
 */
package com.ixnevan.teamviewerlib;

import android.content.res.Resources;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public class ProductVariant {
    public static final boolean isRemoteControl;
    public static final boolean isMeeting;
    public static final boolean isQuickSupport;
    public static final boolean isQuickSupportFromPlayStore;
    public static final boolean isQuickSupportFromSamsungApps;
    public static final boolean isScreenSharingSdk;
    public static final boolean isBlackBerry;
    public static final boolean isHost;
    private static final String versionString;

    static {
        Resources res = AppContextHelper.getResources2();
        isRemoteControl = res.getBoolean(R.bool.tv_isRemoteControl);
        isMeeting = res.getBoolean(R.bool.tv_isMeeting);
        isQuickSupport = res.getBoolean(R.bool.tv_isQuickSupport);
        isQuickSupportFromPlayStore = res.getBoolean(R.bool.tv_isQuickSupportFromPlayStore);
        isQuickSupportFromSamsungApps = res.getBoolean(R.bool.tv_isQuickSupportFromSamsungApps);
        isScreenSharingSdk = res.getBoolean(R.bool.tv_isScreenSharingSDK);
        isBlackBerry = res.getBoolean(R.bool.tv_isBlackBerry);
        isHost = res.getBoolean(R.bool.tv_isHost);

        // Must follow the flag assignments: getProductCode reads them, and before assignment they
        // would still be false.
        versionString = buildVersionString();
    }

    public static String getProductCode() {
        String code;
        // Checks run in priority order, so QuickSupport or the SDK wins over host: a build with
        // isScreenSharingSdk and isHost both true yields QS, while RemoteControl and the fallback
        // both give CL.
        if (ProductVariant.isQuickSupport || ProductVariant.isScreenSharingSdk) {
            code = "QS";
        } else if(ProductVariant.isHost) {
            code = "HM";
        } else if(ProductVariant.isMeeting) {
            code = "QJ";
        } else if(ProductVariant.isRemoteControl){
            code = "CL";
        } else {
            code = "CL";
        }

        return code;
    }

    public static String getVersionString() {
        return versionString;
    }

    private static String buildVersionString() {
        // With the QS code this gives "11.0.4392 QS".
        return "11.0.4392 " + getProductCode();
    }
}
