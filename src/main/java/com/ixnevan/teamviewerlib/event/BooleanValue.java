/*
 * Immutable boolean event value, which EventHub passes to native code in its boolean arrays.
 */
package com.ixnevan.teamviewerlib.event;

public class BooleanValue extends EventValue
{
    public BooleanValue(boolean v)
    {
        value = v;
    }
    
    private final boolean value;
    
    public final boolean getValue()
    {
        return value;
    }
}
