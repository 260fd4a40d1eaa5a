/*
 * Maps the PDF417 symbol type to the value the command sends: 0 for standard, 1 for compact.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * PDF417 symbol type: standard or compact (truncated).
 */
public enum Pdf417Symbol {
    PDF417_STANDARD(0x00),
    PDF417_COMPACT(0x01);

    private int mValue;

    private Pdf417Symbol(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
