/*
 * Reasons a module can be denied, each with a fixed int code.
 */
package com.ixnevan.teamviewerlib.rsmodules;

public enum RsDeniedReason
{
	Unknown(0),
	DeniedByUser(1),
	ScreenGrabbingFailed(2),
	DeniedByAccessControl(3)
	;
	private final int code;

	RsDeniedReason(int code) {this.code = code;}

	public int getValue() {return code;}
}
