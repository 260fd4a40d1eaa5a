/*
 * Adds a fixed platform and device query suffix to page loads that lack it, starting at the
 * sign-in URL from the shared Webservice instance.
 */
package com.velmeren.UI.Modules.BackOffice;

import android.webkit.WebView;

import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;

public class BackOfficeFragment extends WebViewBasedModuleDetailFragment {
    public static final String PLATFORM = "platform=4&device=iPad";

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Append target device info to every URL that does not carry it yet
        String delimiter = (url.contains("?")) ? "&" : "?";
        // Example: "a?x=1" reloads as "a?x=1&platform=4&device=iPad", which ends with the suffix
        // and so goes to the base handler.
        if (!url.endsWith(PLATFORM)) {
            this.loadUrl(url + delimiter + PLATFORM);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getSignInURL();
    }
}
