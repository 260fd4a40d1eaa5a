/*
 * Supplies WidgetContentDialog instances, with or without a DialogId, built on the context held by
 * AppContextHelper. ScreenSharingManager installs this factory only after it has initialized
 * AppContextHelper.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.internal.gui.widget.content.customviews.WidgetContentDialog;
import com.ixnevan.teamviewerlib.gui.dialogs.AbstractDialogManager;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogHandle;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogId;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public class DialogFactory extends AbstractDialogManager {
	@Override
	 public final DialogHandle createDialog() {
		return new WidgetContentDialog(AppContextHelper.getContext());
	}
	
	@Override
	public final DialogHandle createDialogWithId(DialogId dialogId) {
		return new WidgetContentDialog(AppContextHelper.getContext(), dialogId);
	}
}
