/*
 * Maps where the human readable text of a barcode is printed to n; 3 prints it both above and
 * below.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Print position of the HRI characters of a barcode (GS H n).
 */
public enum HriPosition {
    HRI_POSITION_NONE(0x00),
    HRI_POSITION_ABOVE(0x01),
    HRI_POSITION_BELOW(0x02),
    HRI_POSITION_ABOVE_BELOW(0x03);

    private int mValue;

    private HriPosition(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
