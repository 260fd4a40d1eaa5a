/*
 * Immutable wrapper holding one int event value, which getValue returns unchanged.
 */
package com.ixnevan.teamviewerlib.event;

/**
 * Immutable int value carried in event data and forwarded to native.
 */
public class IntValue extends EventValue
{
    public IntValue(int v)
    {
        value = v;
    }
    
    private final int value;
    
    public final int getValue()
    {
        return value;
    }
}
