package com.ixnevan.teamviewerlib.gui.dialogs;

/**
 * 
 *
 * Interface to manage dialogs such as creating one or register an event to the DialogEvent
 */
public interface DialogManager {

	public DialogHandle createDialog();
	public DialogHandle createDialogWithId(DialogId dialogId);
	public void registerStaticEvent(Class<?> clazz, DialogEvent event);
	public void registerEvent(Object obj, DialogEvent event);
}
