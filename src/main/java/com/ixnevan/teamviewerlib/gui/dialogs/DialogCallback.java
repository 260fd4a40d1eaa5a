package com.ixnevan.teamviewerlib.gui.dialogs;

/**
 * 
 * Callback for getting the result of the corresponding dialog
 */
public interface DialogCallback {
	/**
	 * Called once for each dispatched click, with the handle of the dialog that was clicked.
	 */
	void onResult(DialogHandle handle);
}
