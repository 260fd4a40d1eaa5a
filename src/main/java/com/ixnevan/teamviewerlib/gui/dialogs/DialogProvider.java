/*
 * Holds process-wide static references to a dialog manager and a callback object, which the
 * setters store and the getters return. No defaults are set, so each getter returns null until its
 * setter has run.
 */
package com.ixnevan.teamviewerlib.gui.dialogs;

import com.ixnevan.teamviewerlib.callbacks.DialogCallback;

/**
 * 
 *
 * A Provider struct which provides all corresponding implementations of the dialog interfaces.
 */
public class DialogProvider {
	
	private static DialogManager dialogManager;
	/**
	 * This type comes from the callbacks package, not the dialogs-package interface of the same
	 * name.
	 */
	private static DialogCallback dialogCallbacks;
	
	public static final DialogManager getDialogManager() {
		return dialogManager;
	}
	
	public static final void setDialogManager(DialogManager dm) {
		dialogManager = dm;
	}
	
	public static final DialogCallback getDialogCallbacks() {
		return dialogCallbacks;
	}
	
	public static final void setDialogCallbacks(DialogCallback dc) {
		dialogCallbacks = dc;
	}
	
}
