/*
 * Shows a web page for adding a credit card online and checks each finished page load for a
 * result. show stores the URL and callback. onViewCreated then registers this dialog as the page
 * listener of the embedded web fragment. When a loaded URL has no token parameter, its success and
 * message parameters decide between notifying the callback with a confirmation and showing an
 * error, and the dialog closes in both cases.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.app.FragmentManager;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class AddCreditCardOnlineDialog extends InfoWebViewDialog implements InfoWebViewFragment.WebViewClientListener {
    private AddCreditCardOnlineCallback mCallback;

    public interface AddCreditCardOnlineCallback {
        void onCreditCardAdded();
    }

    public AddCreditCardOnlineDialog() {
        super();
        setType(Type.AddCreditCardOnline);
    }

    public void setCallback(AddCreditCardOnlineCallback callback) {
        mCallback = callback;
    }

    /**
     * The URL and callback are set before showing, so they are in place when the view and its web
     * fragment are built.
     */
    public void show(FragmentManager fragmentManager, String linearUrl, AddCreditCardOnlineCallback callback) {
        setUrl(linearUrl);
        setCallback(callback);
        super.show(fragmentManager, getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InfoWebViewFragment infoWebViewFragment = getInfoWebViewFragment();
        if (infoWebViewFragment != null) {
            infoWebViewFragment.setWebViewClientListener(this);
        }
    }

    @Override
    public void onPageFinished(WebView view, String currentUrl) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(currentUrl);
        // Finished pages whose URL has a non-empty token parameter are ignored and the dialog
        // stays open; only a non-empty URL without one is read as the result.
        if (!TextUtils.isEmpty(currentUrl) && TextUtils.isEmpty(sanitizer.getValue("token"))) {
            // parseBoolean is true only for "true" in any letter case, so a missing success value
            // goes to the error branch: ?success=TRUE confirms, while ?success=1 shows the message
            // parameter.
            if (Boolean.parseBoolean(sanitizer.getValue("success"))) {
                if (mCallback != null) {
                    mCallback.onCreditCardAdded();
                }
                ICAlertDialog.warning(LocalizationManager.getString(R.string.credit_card_saved));
                this.dismiss();
            } else {
                ICAlertDialog.error(sanitizer.getValue("message"));
                this.dismiss();
            }
        }
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.4f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.74f;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        return false;
    }
}
