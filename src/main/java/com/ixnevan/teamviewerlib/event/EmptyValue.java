package com.ixnevan.teamviewerlib.event;

/**
 * A key without a value; never forwarded to native listeners.
 */
public class EmptyValue extends EventValue
{
}
