// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. Discovery searches the network, Bluetooth and USB for printers; here there
// are no printers to find, so a running discovery reports none until it is stopped.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 0;
    public static final int FILTER_NONE = 1;

    private static DiscoveryListener sListener;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        if (context == null || filter == null || listener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        if (sListener != null) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        sListener = listener;
    }

    public static synchronized void stop() throws Epos2Exception {
        if (sListener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        sListener = null;
    }
}
