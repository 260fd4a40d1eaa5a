/*
 * Maps the font choice to the value n of the font command, returned by getValue as an int.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character font of text and of HRI characters (GS f n): font A (12x24) or font B (9x17).
 */
public enum CharacterFont {
    FONT_A(0x00),
    FONT_B(0x01);

    private int mValue;

    private CharacterFont(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
