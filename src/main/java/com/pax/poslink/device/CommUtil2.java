/*
 * Helpers for the internal comm-setting path: a stack-based check of who is calling, and the
 * choice of payment processor for the AIDL channel.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poslink.CommSetting;

/**
 * Checks for the internal comm setting API.
 */
public class CommUtil2 {

    /**
     * Only this library's own code (the caller of the caller is in com.pax) may use the internal API.
     */
    public static boolean isInternalCaller(Context context) {
        // Frame 0 is this method and frame 1 is its caller, so frame 2 is the caller's caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // A stack shorter than three frames counts as an external caller.
        return stack.length > 2 && stack[2].getClassName().startsWith("com.pax.");
    }

    /**
     * The payment processor whose app serves the AIDL channel: the one that is installed.
     */
    public static String getPackageSetting(Context context, CommSetting commSetting) {
        return PayProcessorUtil.getPayProcessor(context, commSetting);
    }
}
