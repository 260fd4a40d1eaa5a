/*
 * Event value that keeps the given byte array by reference; the constructor and getter do not copy
 * it.
 */
package com.ixnevan.teamviewerlib.event;

public class ByteArrayValue extends EventValue
{
    public ByteArrayValue(byte[] v)
    {
        data = v;
    }
    
    private final byte[] data;
    
    public final byte[] getData()
    {
        return data;
    }
}
