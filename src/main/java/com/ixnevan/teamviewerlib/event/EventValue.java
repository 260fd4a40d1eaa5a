package com.ixnevan.teamviewerlib.event;

/**
 * One typed value of {@link EventData}; the subclass decides how it is forwarded to native.
 */
public abstract class EventValue
{
}
