/*
 * Identifies its USB serial scale by fixed vendor and product ids and reuses the inherited framed
 * reply parsing unchanged.
 */
package com.velmeren.Devices.Scales;

public class BrecknellScale extends NciSerialScale {
    private static final int DEVICE_VID = 6790;
    private static final int DEVICE_PID = 29987;

    @Override
    protected int getVendorId() {
        return DEVICE_VID;
    }

    @Override
    protected int getProductId() {
        return DEVICE_PID;
    }
}
