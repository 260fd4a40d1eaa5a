package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Interface to convert an parameter to a byte code.
 * 
 */
public interface ByteCodedParameter {
    /**
     * Implementations return the one-byte key that identifies the parameter on the wire.
     */
    public byte getByteCode();
}
