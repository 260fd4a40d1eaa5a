/*
 * Wraps an object reference as an event value. EventHub's native bridge skips it, so it reaches
 * only Java listeners.
 */
package com.ixnevan.teamviewerlib.event;

public class ReferenceValue extends EventValue
{
    public static interface Reference
    {
        
    }
    
    public ReferenceValue(Reference r)
    {
        reference = r;
    }
    
    private final Reference reference;
    
    public final Reference getReference()
    {
        return reference;
    }
}
