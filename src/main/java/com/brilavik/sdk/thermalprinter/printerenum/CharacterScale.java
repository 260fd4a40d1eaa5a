/*
 * Lists the vertical and horizontal font scale pairs, each as one packed integer read through
 * getValue. Only the 26 listed pairings exist, not every combination of the factors.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * プリンタ本体に登録されたフォントの拡大率を列挙した列挙型です。<br>
 * 
 * <br>
 * This enumeration type sets scaling of font registered to the printer.
 * 
 * @see com.brilavik.sdk.thermalprinter.command.SelectCharacterScaleCommand
 * @see com.brilavik.sdk.thermalprinter.command.PrintDirectCharacterCommand
 */
public enum CharacterScale {
    /**
     * Each value packs both factors: the high four bits hold the horizontal factor minus one and
     * the low four bits hold the vertical factor minus one. For example, VARTICAL_4_HORIZONTAL_8
     * gives (8-1)<<4 | (4-1) = 0x73.
     */
    VARTICAL_1_HORIZONTAL_1(0x00),
    VARTICAL_1_HORIZONTAL_2(0x10),
    VARTICAL_1_HORIZONTAL_3(0x20),
    VARTICAL_1_HORIZONTAL_4(0x30),
    VARTICAL_2_HORIZONTAL_1(0x01),
    VARTICAL_2_HORIZONTAL_2(0x11),
    VARTICAL_2_HORIZONTAL_3(0x21),
    VARTICAL_2_HORIZONTAL_4(0x31),
    VARTICAL_2_HORIZONTAL_6(0x51),
    VARTICAL_3_HORIZONTAL_1(0x02),
    VARTICAL_3_HORIZONTAL_2(0x12),
    VARTICAL_3_HORIZONTAL_3(0x22),
    VARTICAL_3_HORIZONTAL_4(0x32),
    VARTICAL_4_HORIZONTAL_1(0x03),
    VARTICAL_4_HORIZONTAL_2(0x13),
    VARTICAL_4_HORIZONTAL_3(0x23),
    VARTICAL_4_HORIZONTAL_4(0x33),
    VARTICAL_4_HORIZONTAL_6(0x53),
    VARTICAL_4_HORIZONTAL_8(0x73),
    VARTICAL_6_HORIZONTAL_2(0x15),
    VARTICAL_6_HORIZONTAL_4(0x35),
    VARTICAL_6_HORIZONTAL_6(0x55),
    VARTICAL_6_HORIZONTAL_8(0x75),
    VARTICAL_8_HORIZONTAL_4(0x37),
    VARTICAL_8_HORIZONTAL_6(0x57),
    VARTICAL_8_HORIZONTAL_8(0x77);

    private int mValue;

    private CharacterScale(int value) {
        this.mValue = value;
    }

    /**
     * Returns the packed value as is, so a caller that needs the separate factors must split the
     * two nibbles.
     */
    public int getValue() {
        return this.mValue;
    }
}
