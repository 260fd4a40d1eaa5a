/*
 * Shows a web page inside a module screen and reports its loading progress and console messages to
 * a listener. onCreateView builds the web view once, installs clients whose callbacks pass through
 * overridable hooks, loads the default page and starts listening for session broadcasts. On
 * resume, if the session's current user differs from the user on the server, a please-wait page is
 * shown and a server switch is requested. The resulting broadcasts then either reload the default
 * page or show a failure page. Subclasses customize it by overriding the URL, layout ids, settings
 * and URL-override methods.
 */
package com.velmeren.UI.Shared.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class WebViewBasedModuleDetailFragment extends ModuleDetailFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onWebPageWillLoad(WebViewBasedModuleDetailFragment fragment, String url);
        void onWebPageDidLoad(WebViewBasedModuleDetailFragment fragment, String url);
        void onConsoleMessage(WebViewBasedModuleDetailFragment fragment, ConsoleMessage message);
    }

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * The receiver treats a failed server switch specially; the other two events reload the
     * default page.
     */
    private String[] mObservedEvents = new String[] {
        UserSession.COMPANY_DID_SWITCH_EVENT,
        UserSession.USER_SWITCH_ON_SERVER_FAILED_EVENT,
        UserSession.USER_DID_SWITCH_ON_SERVER_EVENT
    };

    protected WebView getWebView() {
        return mWebView;
    }

    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Prefix for log lines, so subclasses log under their own class name.
     */
    protected String getFragmentTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The hook returns false by default, which lets the web view load the URL itself.
                return WebViewBasedModuleDetailFragment.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar may be absent from the layout; it is shown while a page loads
                // and hidden when loading finishes.
                if (getProgressBar() != null) {
                    getProgressBar().setVisibility(View.VISIBLE);
                }

                LogManager.log(getFragmentTag() + ": Requesting page %s", url);
                WebViewBasedModuleDetailFragment.this.onPageWillLoad(view, url, favicon);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (getProgressBar() != null) {
                    getProgressBar().setVisibility(View.GONE);
                }

                LogManager.log(getFragmentTag() + ": Page loaded " + url);
                WebViewBasedModuleDetailFragment.this.onPageDidLoad(view, url);
            }
        };
    }

    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogManager.log(getFragmentTag() + ": " +
                        consoleMessage.message() +
                        " -- From line " +
                        consoleMessage.lineNumber() +
                        " of " +
                        consoleMessage.sourceId());
                WebViewBasedModuleDetailFragment.this.onConsoleMessage(consoleMessage);
                // Returns the default handling's result after logging and forwarding, so the
                // listener cannot change it.
                return super.onConsoleMessage(consoleMessage);
            }
        };
    }

    /**
     * Each hook forwards to the listener only when one is set; subclasses override them to act on
     * page events.
     */
    protected void onPageWillLoad(WebView view, String url, Bitmap favicon) {
        if (getListener() != null) {
            getListener().onWebPageWillLoad(this, url);
        }
    }

    protected void onPageDidLoad(WebView view, String url) {
        if (getListener() != null) {
            getListener().onWebPageDidLoad(this, url);
        }
    }

    protected void onConsoleMessage(ConsoleMessage message) {
        if (getListener() != null) {
            getListener().onConsoleMessage(this, message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view kept from an earlier call, so inflation, client setup, the first load
        // and broadcast registration run only once while that view is held.
        if (view != null) return view;

        view = inflater.inflate(getLayoutResourceId(), container, false);

        mWebView = (WebView)view.findViewById(getWebViewResourceId());
        mProgressBar = (ProgressBar)view.findViewById(getProgressBarResourceId());

        WebSettings webSettings = mWebView.getSettings();
        setWebViewSettings(webSettings);

        // Settings and clients are installed before the first load, so JavaScript is already on
        // and the first page's callbacks are delivered.
        mWebView.setWebViewClient(createWebViewClient());
        mWebView.setWebChromeClient(createWebChromeClient());

        resetToDefaultPage();

        // Stays registered until onModuleReset unregisters the same receiver for the same events.
        BroadcastManager.observeBroadcasts(true, mReloadPageReceiver, mObservedEvents);

        return view;
    }

    @Override
    public void onModuleReset() {
        super.onModuleReset();

        BroadcastManager.observeBroadcasts(false, mReloadPageReceiver, mObservedEvents);
    }

    @Override
    public void onResume() {
        super.onResume();

        final UserSession session = UserSession.getInstance();
        final int currentUserId = session.getCurrentUserId();
        int currentUserOnServerId = session.getCurrentUserOnServer();
        // When the ids differ, the please-wait page stays until a switch broadcast arrives and
        // either reloads the default page or shows the failure message.
        if (currentUserId != currentUserOnServerId) {
            setStatusMessage(R.string.please_wait);
            session.switchUserOnServer(currentUserId);
        }
    }

    private void setStatusMessage(int messageResource) {
        // The localized message is HTML-escaped, wrapped in an h1 and inserted into the
        // bare_html_page format string, then loaded as inline UTF-8 HTML.
        String message = LocalizationManager.getString(R.string.bare_html_page,
                String.format("<h1>%s</h1>", Html.escapeHtml(LocalizationManager.getString(messageResource))));
        getWebView().loadData(message, "text/html", "UTF-8");
    }

    protected void setWebViewSettings(WebSettings settings) {
        // JavaScript is enabled by default; subclasses override this method to change the
        // settings.
        settings.setJavaScriptEnabled(true);
    }

    protected void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    protected void resetToDefaultPage() {
        LogManager.log(getFragmentTag() + ": Resetting to default page...");
        loadUrl(getDefaultUrl());
    }

    /**
     * These checks and moves tolerate a web view that has not been created yet, so the dialog can
     * call them at any time.
     */
    public boolean canGoBack() {
        return getWebView() != null && getWebView().canGoBack();
    }

    public void goBack() {
        if (getWebView() != null) {
            getWebView().goBack();
        }
    }

    public boolean canGoForward() {
        return getWebView() != null && getWebView().canGoForward();
    }

    public void goForward() {
        if (getWebView() != null) {
            getWebView().goForward();
        }
    }

    @Override
    public WebViewBasedModuleDetailFragment.EventListener getListener() {
        // The listener set on this fragment must implement this EventListener, or the cast throws.
        return (WebViewBasedModuleDetailFragment.EventListener)super.getListener();
    }

    /**
     * Subclasses override this to choose the page loaded at creation and after a session switch.
     */
    protected String getDefaultUrl() {
        return "";
    }

    protected int getLayoutResourceId() {
        return R.layout.fragment_web_view_based;
    }

    protected int getProgressBarResourceId() {
        return R.id.progressBar;
    }

    protected int getWebViewResourceId() {
        return R.id.web_view;
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }


    private BroadcastReceiver mReloadPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed server switch shows an error page; a successful switch or a company switch
            // reloads the default page.
            if (UserSession.USER_SWITCH_ON_SERVER_FAILED_EVENT.equals(intent.getAction())) {
                setStatusMessage(R.string.backoffice_failed_to_load);
            } else {
                resetToDefaultPage();
            }
        }
    };
}
