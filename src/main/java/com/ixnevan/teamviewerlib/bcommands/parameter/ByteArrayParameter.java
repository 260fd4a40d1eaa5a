package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Immutable byte array parameter.
 * 
 */
public class ByteArrayParameter extends ParameterValue<byte[]> {
    /** The value has no data (length = 0). */
    public final static ByteArrayParameter EMPTY = new ByteArrayParameter(0, null);

    /**
     * Creates a new parameter value.
     * 
     * @param length actual length of data.
     * @param data the value
     */
    public ByteArrayParameter(int length, byte[] data) {
        // EMPTY carries null data, so callers should check hasData() before reading data.
        super(length, data);
    }
}
