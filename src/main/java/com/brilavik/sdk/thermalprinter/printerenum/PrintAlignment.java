/*
 * Maps left, centre or right alignment to n of the command, 0 to 2 in that order.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Print position (ESC a n).
 */
public enum PrintAlignment {
    ALIGNMENT_LEFT(0x00),
    ALIGNMENT_CENTER(0x01),
    ALIGNMENT_RIGHT(0x02);

    private int mValue;

    private PrintAlignment(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
