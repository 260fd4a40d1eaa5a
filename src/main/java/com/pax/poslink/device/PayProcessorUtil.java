/*
 * Chooses a payment processor name by walking a fixed preference list and returning the first
 * whose default package is installed, or "" when none is installed.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.utils.AndroidUtil;
import com.pax.poslink.CommSetting;
import com.pax.poslink.poslink.ProcessFactoryAndroid;

/**
 * Picks the payment processor app for the AIDL channel: the first known processor whose app is
 * installed on the terminal.
 */
public class PayProcessorUtil {
    /**
     * The order is the priority: the first installed match wins even when later processors are
     * installed too.
     */
    private static final String[] PROCESSORS = {"TransIT", "Vantiv", "Tsys", "FullIntegration",
            "FullIntegration_P2PE", "BridgeComm", "RapidConnect"};

    public static String getPayProcessor(Context context, CommSetting commSetting) {
        for (String processor : PROCESSORS) {
            // A processor with no default package (null) is skipped.
            String pkg = ProcessFactoryAndroid.getDefaultPackage(processor);
            if (pkg != null && AndroidUtil.lookForApp(context, pkg)) {
                return processor;
            }
        }
        return "";
    }
}
