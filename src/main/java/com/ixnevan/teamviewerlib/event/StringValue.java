/*
 * Immutable wrapper holding one String event value, which may be null because the constructor does
 * not check it.
 */
package com.ixnevan.teamviewerlib.event;

/**
 * Immutable String value carried in event data and forwarded to native.
 */
public class StringValue extends EventValue
{
    public StringValue(String v)
    {
        value = v;
    }
    
    private final String value;
    
    public final String getValue()
    {
        return value;
    }
}
