/*
 * Maps the underline setting to n of the command; the value equals the line thickness in dots, and
 * 0 means none.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Underline setting of text (ESC - n): off, 1 dot or 2 dots thick.
 */
public enum CharacterUnderline {
    UNDERLINE_CANCEL(0x00),
    UNDERLINE_1(0x01),
    UNDERLINE_2(0x02);

    private int mValue;

    private CharacterUnderline(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
