/*
 * Three possible outcomes of a module operation.
 */
package com.ixnevan.teamviewerlib.rsmodules;

import com.ixnevan.teamviewerlib.event.ReferenceValue;

public enum RsModuleResult implements ReferenceValue.Reference {
	Error,
	Success,
	Canceled,
}
