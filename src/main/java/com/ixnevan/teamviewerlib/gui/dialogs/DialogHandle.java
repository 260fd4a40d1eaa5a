package com.ixnevan.teamviewerlib.gui.dialogs;

/**
 * Interface to a Dialog. 
 */
public interface DialogHandle {
		
	public void setPositiveButton(int caption);
	public void setPositiveButton(String text);
	public void setNegativeButton(int caption);
	public void setNegativeButton(String text);
	public void setNeutralButton(int caption);
	public void setNeutralButton(String text);
	
	/**
	 * Return the dialogId of this Dialog
	 */
	public DialogId getDialogID();
	
	/**
	 * Set whether the dialog is cancelable
	 */
	public void setCancelable(boolean cancelable);
	
	public void setMessage(int msgId);
	public void setMessage(String msg);

	/**
	 * Dismiss (close) the dialog.
	 */	
	public void dismiss();
	
	/**
	 * Set the dialog title
	 */
	public void setTitle(int id);
	public void setTitle(String title);
	
	/**
	 * Show the dialog
	 */
	public void show();
	
	/**
	 * Set a custom content view for this dialog
	 */
	public void setContentView(int layout);
}
