/*
 * Maps bar ratio choices to raw values; for example, NWRATIO_1TO2_5 holds 25 and goes out as 14,
 * and WIDE_WIDTH_3 holds 3 and goes out as 2.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Narrow-to-wide ratio of barcode bars. The POS models take the ratio times ten (the command sends the value minus 11); the mobile models take the wide bar width in modules (the command sends the value minus 1).
 */
public enum NwRatio {
    NWRATIO_1TO2(20),
    NWRATIO_1TO2_5(25),
    NWRATIO_1TO3(30),
    WIDE_WIDTH_1(1),
    WIDE_WIDTH_2(2),
    WIDE_WIDTH_3(3),
    WIDE_WIDTH_4(4);

    private int mValue;

    private NwRatio(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
