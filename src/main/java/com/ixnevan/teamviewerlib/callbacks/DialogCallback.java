package com.ixnevan.teamviewerlib.callbacks;

import android.content.DialogInterface;

/**
 * Callback interface of responsible UI building manages the dialogs,
 * triggered from the library.
 *
 */
public interface DialogCallback {
    /**
     * Shows a dialog for the given request.
     *
     * @param request the dialog request
     * @param listener the cancel listener
     */
    void showDialog(DialogRequest request, DialogInterface.OnCancelListener listener);

    /**
     * Called when the active dialog is dismissed.
     */
    void onDialogDismissed();
}
