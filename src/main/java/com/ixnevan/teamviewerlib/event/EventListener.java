/*
 * Callback that EventHub calls synchronously for each event delivered to it.
 */
package com.ixnevan.teamviewerlib.event;

import com.ixnevan.teamviewerlib.event.EventHub.EventType;

public interface EventListener
{
	abstract void onEvent(EventType eventType, EventData args);
}
