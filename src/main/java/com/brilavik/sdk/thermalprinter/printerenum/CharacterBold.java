/*
 * Maps the bold choice to the value n that the printer command takes.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Bold setting of text (ESC E n).
 */
public enum CharacterBold {
    BOLD_CANCEL(0x00),
    BOLD(0x01);

    private int mValue;

    private CharacterBold(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
