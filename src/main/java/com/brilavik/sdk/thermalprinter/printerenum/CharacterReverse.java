/*
 * Maps reverse printing on or off to the value n that the command sends.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * White/black reverse setting of text (GS B n).
 */
public enum CharacterReverse {
    REVERSE_CANCEL(0x00),
    REVERSE(0x01);

    private int mValue;

    private CharacterReverse(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
