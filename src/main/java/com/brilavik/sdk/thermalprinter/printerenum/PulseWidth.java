/*
 * Maps drawer pulse times to t, counted in 100 ms steps, so ON_OFF_TIME_300 holds 3 and
 * ON_OFF_TIME_800 holds 8.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Drawer pulse ON/OFF time, in units of 100 ms (DLE DC4 1 m t).
 */
public enum PulseWidth {
    ON_OFF_TIME_100(0x01),
    ON_OFF_TIME_200(0x02),
    ON_OFF_TIME_300(0x03),
    ON_OFF_TIME_400(0x04),
    ON_OFF_TIME_500(0x05),
    ON_OFF_TIME_600(0x06),
    ON_OFF_TIME_700(0x07),
    ON_OFF_TIME_800(0x08);

    private int mValue;

    private PulseWidth(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
