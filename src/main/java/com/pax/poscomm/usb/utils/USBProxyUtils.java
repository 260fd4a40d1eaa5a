/*
 * Tests whether a USB channel implementation can be used by opening a real connection through it
 * and closing it again at once. The Context overloads first build a default "USB" configuration
 * and look the channel up by the names "port" or "tradition".
 */
package com.pax.poscomm.usb.utils;

import android.content.Context;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.usb.UsbConnection;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;

public class USBProxyUtils {

    /**
     * Returns true only when ProxyUtils yields a connection and its connect returns a non-negative
     * code. A successful test connection is disconnected before returning, and a failed one is
     * left as connect left it.
     */
    public static boolean isChannelSupported(CommCfg commCfg, String channel) {
        UsbConnection usbConnection = (UsbConnection) ProxyUtils.getConnectImpl(commCfg, channel);
        boolean isSuccess = usbConnection != null && usbConnection.connect() >= 0;
        if (isSuccess) {
            usbConnection.disconnect();
        }
        return isSuccess;
    }

    public static boolean supportPort(Context context) {
        boolean isSupport = isChannelSupported(context, "port");
        CommLog.v("Support Port: " + isSupport);
        return isSupport;
    }

    public static boolean supportUSB(Context context) {
        boolean isSupport = isChannelSupported(context, "tradition");
        CommLog.v("Support USB: " + isSupport);
        return isSupport;
    }


    private static boolean isChannelSupported(Context context, String channel) {
        CommCfg.ConfigBuilder configBuilder = new CommCfg.ConfigBuilder(context);
        configBuilder.createConnectConfig("USB");
        CommCfg commCfg = configBuilder.build();
        return isChannelSupported(commCfg, channel);
    }

}
