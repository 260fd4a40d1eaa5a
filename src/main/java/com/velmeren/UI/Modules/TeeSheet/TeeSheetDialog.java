/*
 * Hosts the tee sheet web fragment in a fullscreen dialog and turns its events into app actions. A
 * check-in request stores the order id and closes; only when the dialog is dismissed does it
 * broadcast an intent activating the company's Register module with that id under
 * "teeSheetOrderId". A sign-in error shows a toast and closes without activating anything.
 */
package com.velmeren.UI.Modules.TeeSheet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.isskit.Helpers.LogManager;

public class TeeSheetDialog extends FullscreenDialogModule.DialogFragment implements TeeSheetFragment.EventListener {

    private static final String TAG = "TeeSheet";

    private int mCheckInOrderId = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast expects the module fragment to be a TeeSheetFragment; registering this dialog
        // as its listener is what routes check-in and error events back here.
        TeeSheetFragment moduleFragment = (TeeSheetFragment) getModuleFragment();
        moduleFragment.setListener(this);

        onWebPageDidLoad(moduleFragment, null);
    }

    @Override
    public void onWebPageWillLoad(WebViewBasedModuleDetailFragment viewController, String url) {

    }

    @Override
    public void onWebPageDidLoad(WebViewBasedModuleDetailFragment viewController, String url) {

    }

    @Override
    public void onConsoleMessage(WebViewBasedModuleDetailFragment viewController, ConsoleMessage consoleMessage) {

    }

    @Override
    public void onCheckInRequested(TeeSheetFragment viewController, int checkInOrderId) {
        mCheckInOrderId = checkInOrderId;
        close();
    }

    @Override
    public void onSignInError() {
        ICAlertDialog.toastError(R.string.tee_sheet_sign_in_error);
        close();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only a positive id triggers activation, and the id is reset afterwards so a later
        // dismissal, such as after a sign-in error, does not repeat it.
        if(mCheckInOrderId > 0) {
            LogManager.log("TeeSheet: Activating Register module with check-in id: %d", mCheckInOrderId);
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("teeSheetOrderId", mCheckInOrderId)
                    .broadcast();
        }
        mCheckInOrderId = 0;
    }
}
