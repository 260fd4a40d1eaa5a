/*
 * Module events that triggerInfo can attach as an info message's icon.
 */
package com.ixnevan.teamviewerlib.rsmodules;

import com.ixnevan.teamviewerlib.event.ReferenceValue;

public enum RsModuleEvent implements ReferenceValue.Reference {
	Nudge,
	ScreenshotRequested,
	FileReceived,
	Connected,
}
