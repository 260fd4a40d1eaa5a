package com.ixnevan.teamviewerlib.bcommands.helper;

/**
 * Interface to convert an enum value to an int code.
 * 
 * @see IntEnumMap
 */
public interface IntCodeable {
    /**
     * Codes should be distinct per enum; IntEnumMap keeps only the last constant with a given
     * code.
     */
    public int getIntCode();
}
