/*
 * Runs the tee sheet inside a WebView that starts at the sign-in URL and checks each page load
 * against two URL prefixes. A load of the check-in URL yields an order_id that is passed to the
 * EventListener, and a load of the sign-in error URL is reported as an error. Company switch, user
 * switch and tee sheet order change broadcasts do not reload at once: they set a flag, and the
 * default page is reloaded on the next onResume.
 */
package com.velmeren.UI.Modules.TeeSheet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import com.velmeren.Helpers.Intents.Specific.TeeSheetOrderChangedIntentBuilder;
import com.velmeren.UserSession;
public class TeeSheetFragment extends WebViewBasedModuleDetailFragment {
    private static final String ORDER_ID_PARAMETER_NAME = "order_id";

    /**
     * Static, so a reload request made through any instance is seen and cleared by whichever
     * instance resumes next.
     */
    private static boolean mReloadRequested = false;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public String getCheckInUrl() {
        // Built from the webservice domain; onPageWillLoad matches it as a prefix, so URLs
        // carrying query parameters such as order_id still match.
        return "https://my." + Webservice.getInstance().getDomain() + "/teesheet/checkin";
    }

    private String getLoginUrl() {
        return Webservice.getInstance().getTeeSheetSignInURL();
    }

    public String getErrorUrl() {
        return Webservice.getInstance().getTeeSheetSignInErrorURL();
    }

    private void requestReload() {
        LogManager.log(getFragmentTag() + ": Page reload requested");
        mReloadRequested = true;
    }

    @Override
    protected void onPageWillLoad(WebView view, String url, Bitmap favicon) {
        if(!TextUtils.isEmpty(url) && url.startsWith(getCheckInUrl())) {
            LogManager.log(getFragmentTag() + ": Check-in URL matches, starting check-in process...");
            processCheckIn(url);
        }

        if(!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(getErrorUrl())) {
            LogManager.log(getFragmentTag() + ": Error URL matches, starting processing error...");
            processSignInError();
        }

        // Both prefix checks run before the base class handles the load, so listeners are notified
        // as the page starts loading.
        super.onPageWillLoad(view, url, favicon);
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        BroadcastManager.observeBroadcasts(enable, mReloadPageReceiver,
                UserSession.COMPANY_DID_SWITCH_EVENT,
                UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT,
                TeeSheetOrderChangedIntentBuilder.TEE_SHEET_ORDER_CHANGED_BROADCAST);
        super.observeBroadcasts(enable);
    }

    private BroadcastReceiver mReloadPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestReload();
        }
    };

    @Override
    protected void setWebViewSettings(WebSettings webSettings) {
        LogManager.log(getFragmentTag() + ": Initializing view");
        LogManager.log(getFragmentTag() + ": Check-in URL: %s", getCheckInUrl());
        LogManager.log(getFragmentTag() + ": Error URL: %s", getErrorUrl());

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        super.setWebViewSettings(webSettings);
    }

    private void processCheckIn(String checkInUrl) {
        Uri checkInUri = Uri.parse(checkInUrl);
        String orderId = checkInUri.getQueryParameter(ORDER_ID_PARAMETER_NAME);
        LogManager.log(getFragmentTag() + ": Check-in order id: %s", orderId);

        // Returns the web view to the sign-in page before notifying the listener, so the check-in
        // page is not left showing. Example: a URL ending in ?order_id=42 reports 42, while
        // order_id=0 or a missing parameter reports nothing.
        resetToDefaultPage();

        if(orderId != null && !TextUtils.isEmpty(orderId)) {
            int orderIdNumber = Integer.parseInt(orderId);
            if(orderIdNumber > 0 && getListener() != null) {
                getListener().onCheckInRequested(this, orderIdNumber);
            }
        }
    }

    private void processSignInError() {
        if(getListener() != null) {
            getListener().onSignInError();
        }
        // The listener is told first; the web view is then pointed at an empty URL instead of
        // staying on the error page.
        resetToEmptyPage();
    }

    @Override
    public void onResume() {
        LogManager.log(getFragmentTag() + ": Resuming view...");

        resetToDefaultPageIfNeeded();

        super.onResume();
    }

    private void resetToDefaultPageIfNeeded() {
        WebView webView = getWebView();
        // With no web view the method returns before clearing mReloadRequested, so a pending
        // request survives until a web view exists.
        if (webView == null) {
            return;
        }

        String currentUrl = webView.getUrl();
        // Reloads the default sign-in page when a reload was requested or the view shows nothing
        // or a blank page; otherwise the current page stays.
        if(mReloadRequested || TextUtils.isEmpty(currentUrl) || currentUrl.equals("about:blank")) {
            resetToDefaultPage();
        }
        mReloadRequested = false;
    }

    @Override
    protected String getDefaultUrl() {
        // The sign-in URL is the default page, so every reset to the default page in this class
        // goes back to sign-in.
        return getLoginUrl();
    }

    private void resetToEmptyPage() {
        LogManager.log(getFragmentTag() + ": Resetting to empty page...");
        loadUrl("");
    }

    public interface EventListener extends WebViewBasedModuleDetailFragment.EventListener {
        void onCheckInRequested(TeeSheetFragment viewController, int checkInOrderId);
        void onSignInError();
    }
}
