package com.ixnevan.teamviewerlib.bcommands.helper;

/**
 * Interface to convert an enum value to a byte code.
 * 
 * @see ByteEnumMap
 */
public interface ByteCodeable {
    /**
     * Each enum constant should return a distinct code, because ByteEnumMap keeps only the last
     * constant put for a repeated code.
     */
    public byte getByteCode();
}
