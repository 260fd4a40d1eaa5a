/*
 * Immutable wrapper holding one float event value, which getValue returns unchanged.
 */
package com.ixnevan.teamviewerlib.event;

/**
 * Immutable float value carried in event data and forwarded to native.
 */
public class FloatValue extends EventValue
{
    public FloatValue(float v)
    {
        value = v;
    }
    
    private final float value;
    
    public final float getValue()
    {
        return value;
    }
}
