/*
 * A full-screen dialog that hosts a web view module fragment and adds back and forward buttons for
 * its history. It becomes the fragment's listener, so each finished page load refreshes the
 * buttons. Each button is shown only when the web view can move in that direction.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.Button;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.R;

public class WebViewBasedDialog extends FullscreenDialogModule.DialogFragment implements WebViewBasedModuleDetailFragment.EventListener {

    private Button mBackButton;
    private Button mForwardButton;

    protected Button getBackButton() {
        return mBackButton;
    }
    protected Button getForwardButton() {
        return mForwardButton;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getModuleFragment must return a WebViewBasedModuleDetailFragment or this cast throws; if
        // it returns null, the listener and buttons are left unset.
        WebViewBasedModuleDetailFragment fragment = (WebViewBasedModuleDetailFragment) getModuleFragment();
        if (fragment == null) return;

        fragment.setListener(this);

        // Either button may be absent from the layout; the null checks here and in
        // onWebPageDidLoad allow for that.
        mBackButton = (Button) view.findViewById(R.id.backButton);
        mForwardButton = (Button) view.findViewById(R.id.forwardButton);

        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButtonPressed();
                }
            });
        }

        if (mForwardButton != null) {
            mForwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onForwardButtonPressed();
                }
            });
        }

        // Sets the initial button visibility before any page has finished loading; the url
        // argument is not used by that method.
        onWebPageDidLoad(fragment, null);
    }

    protected void onBackButtonPressed() {
        WebViewBasedModuleDetailFragment fragment = (WebViewBasedModuleDetailFragment) getModuleFragment();
        if (fragment == null) return;

        fragment.goBack();
    }

    protected void onForwardButtonPressed() {
        WebViewBasedModuleDetailFragment fragment = (WebViewBasedModuleDetailFragment) getModuleFragment();
        if (fragment == null) return;

        fragment.goForward();
    }

    /**
     * Left empty here; subclasses may override it to react when a page starts loading.
     */
    @Override
    public void onWebPageWillLoad(WebViewBasedModuleDetailFragment fragment, String url) {

    }

    @Override
    public void onWebPageDidLoad(WebViewBasedModuleDetailFragment fragment, String url) {
        if (getBackButton() != null) {
            getBackButton().setVisibility(fragment.canGoBack() ? View.VISIBLE : View.GONE);
        }

        if (getForwardButton() != null) {
            getForwardButton().setVisibility(fragment.canGoForward() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getResource() {
        return R.layout.fragment_web_view_based_dialog;
    }

    /**
     * Left empty; the fragment's chrome client has already logged the message before forwarding
     * it.
     */
    @Override
    public void onConsoleMessage(WebViewBasedModuleDetailFragment fragment, ConsoleMessage consoleMessage) {

    }
}
