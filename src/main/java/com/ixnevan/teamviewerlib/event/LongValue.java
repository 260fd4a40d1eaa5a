/*
 * Immutable wrapper holding one long event value, which getValue returns unchanged.
 */
package com.ixnevan.teamviewerlib.event;

/**
 * Immutable long value carried in event data and forwarded to native.
 */
public class LongValue extends EventValue
{
    public LongValue(long v)
    {
        value = v;
    }
    
    private final long value;
    
    public final long getValue()
    {
        return value;
    }
}
