/*
 * Maps a full or a partial cut to the m value of the cut command.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Paper cut after feeding to the cutter (GS V m n, function B).
 */
public enum CuttingMethod {
    CUT_FULL(0x41),
    CUT_PARTIAL(0x42);

    private int mValue;

    private CuttingMethod(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
