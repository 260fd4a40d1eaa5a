/*
 * Shows either a URL or an HTML string in a web view with JavaScript and DOM storage turned on,
 * and hides a please-wait text when a page finishes. Each finished page is also passed to an
 * optional listener. The listener is read at that moment, so one attached after the view is built
 * still receives later loads. setUrl or setHtml must be called before the view is created, and
 * reload has an effect only once the view exists.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class InfoWebViewFragment extends ICFragment {
    public interface WebViewClientListener {
        void onPageFinished(WebView web, String url);
    }

    private String mUrl;
    private String mHtml;
    private WebView mWebView;
    private TextView mWaitTextView;
    private WebViewClientListener mWebViewClientListener;

    public void setUrl(String url) {mUrl = url;}
    public void setHtml(String html) {mHtml = html;}
    public void setWebViewClientListener(WebViewClientListener listener) { mWebViewClientListener = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        mWebView = (WebView) view.findViewById(R.id.support_web_view);
        mWaitTextView = (TextView) view.findViewById(R.id.please_wait_text_view);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs on every finished page, so the wait text stays hidden after the first load.
                mWaitTextView.setVisibility(View.GONE);

                if (mWebViewClientListener != null) {
                    mWebViewClientListener.onPageFinished(view, url);
                }
            }
        });

        // A non-empty URL takes precedence. Otherwise the HTML string is loaded as UTF-8
        // text/html.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            mWebView.loadData(mHtml, "text/html", "UTF-8");
        }

        return view;
    }

    public void reload() {
        if (null == mWebView) {
            return;
        }

        mWebView.reload();
    }
}
