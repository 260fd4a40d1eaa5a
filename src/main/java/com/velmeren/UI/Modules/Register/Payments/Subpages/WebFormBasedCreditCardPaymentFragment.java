/*
 * Base screen for card payments completed inside a WebView. It inflates the layout and enables
 * JavaScript, and subclasses supply the WebViewClient, the JavaScript bridge and the page loading.
 * A single State value decides which views are visible: setState stores it and redraws on the UI
 * thread, and the status text setters redraw only when the text changes. After the view is
 * created, the flow optionally asks for tips and then loads the payment page. When a subclass
 * reports a finished transaction, onTransactionCompleted either finalizes at once or waits for a
 * signature, captured on the customer display or on this screen.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Objects;

public abstract class WebFormBasedCreditCardPaymentFragment extends BaseCreditCardPaymentFragment {

    private WebView mWebView;
    private TextView mStatusTextView;
    private TextView mSignatureTotalTextView;
    private TextView mProcessingStatusTextView;
    private Button mRetryButton;
    private SignatureView mSignatureView;
    private View mSignatureContainer;
    private String mStatusText;
    private String mProcessingStatusText;
    private LinearLayout mTotalPriceHeaderContainer;
    /**
     * Null until the first setState; in that case invalidateView hides every state-specific view.
     */
    protected State mState;
    /**
     * Read only through isSignatureEnabled, so a subclass that overrides that method, as
     * TokenPaymentFragment does, bypasses this flag.
     */
    private boolean mIsSignatureEnabled = true;

    /**
     * DEFAULT shows the web page, PROCESSING shows it with the processing text, LOADING and TIPS
     * show the status text, SIGNATURE shows the signature pad when signatures are enabled, and
     * ERROR shows the status text with a retry button.
     */
    protected enum State {
        DEFAULT,
        LOADING,
        PROCESSING,
        SIGNATURE,
        ERROR,
        TIPS
    }

    protected void setStatusText(int statusTextId) {
        setStatusText(LocalizationManager.getString(statusTextId));
    }

    protected void setStatusText(String statusText) {
        // Objects.equals accepts null on either side, so setting the same text, even null, twice
        // causes no redraw.
        if (Objects.equals(mStatusText, statusText)) {
            return;
        }

        mStatusText = statusText;
        invalidateView();
    }

    protected void setProcessingStatusText(String statusText) {
        if (Objects.equals(mProcessingStatusText, statusText)) {
            return;
        }

        mProcessingStatusText = statusText;
        invalidateView();
    }

    protected boolean isSignatureEnabled() {
        return mIsSignatureEnabled;
    }

    protected void setSignatureEnabled(boolean signatureEnabled) {
        mIsSignatureEnabled = signatureEnabled;
    }

    protected boolean isTipsEnabled() {
        return true;
    }

    public State getState() {
        return this.mState;
    }

    public void setState(final State state) {
        // Calls with the current state return early, so the redraw and the ERROR page reset happen
        // only on a real change.
        if (this.mState == state) {
            return;
        }

        this.mState = state;

        Activity activity = this.getActivity();

        // The new state is kept even when the fragment is detached, and the next invalidateView
        // draws it.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == State.ERROR) {
                    // Entering ERROR blanks the WebView so the failed page is not left on screen.
                    mWebView.loadUrl("about:blank");
                }

                invalidateView();
            }
        });
    }

    protected void invalidateView() {
        // Before onCreateView the view fields are still null, so nothing is drawn.
        if (this.getView() == null) {
            return;
        }

        boolean isDefaultState = this.mState == State.DEFAULT;
        boolean isLoadingState = this.mState == State.LOADING;
        // The status text is shown for LOADING, TIPS and ERROR.
        boolean isShowingStatusText = this.mState == State.LOADING || this.mState == State.TIPS;
        boolean isShowingProcessing = this.mState == State.PROCESSING;
        boolean isSignatureState = this.mState == State.SIGNATURE;
        boolean isErrorState = this.mState == State.ERROR;

        mStatusTextView.setVisibility(isLoadingState || isErrorState || isShowingStatusText ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(isDefaultState || isShowingProcessing ? View.VISIBLE : View.GONE);
        mProcessingStatusTextView.setVisibility(isShowingProcessing ? View.VISIBLE : View.GONE);
        mRetryButton.setVisibility(isErrorState ? View.VISIBLE : View.GONE);
        mSignatureContainer.setVisibility(isSignatureState && isSignatureEnabled() ? View.VISIBLE : View.GONE);
        // The signature total is taken again from getFullPaymentAmount on every redraw.
        mSignatureTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));
        mStatusTextView.setText(mStatusText);
        mProcessingStatusTextView.setText(mProcessingStatusText);

        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webpagebased_creditcard_payment, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        mStatusTextView = (TextView)rootView.findViewById(R.id.status_text_view);
        mSignatureContainer = rootView.findViewById(R.id.signature_container);
        mSignatureView = (SignatureView) rootView.findViewById(R.id.signature_view);
        mSignatureTotalTextView = (TextView) rootView.findViewById(R.id.signature_total_text_view);
        mProcessingStatusTextView = (TextView)rootView.findViewById(R.id.processing_status_text_view);
        mRetryButton = (Button)rootView.findViewById(R.id.retry_button);
        mTotalPriceHeaderContainer = (LinearLayout) rootView.findViewById(R.id.header_total_container);
        mPaymentTitleTextView = (TextView) rootView.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = (TextView) rootView.findViewById(R.id.paymentTotal);

        // The total header starts hidden; WebFormPaymentFragment turns it on in its own
        // onViewCreated.
        setVisibleTotalPriceHeader(false);

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry skips the tip prompt and goes straight to loading the page.
                initiatePayment(false);
            }
        });

        mSignatureView.setListener(this);

        // JavaScript, the bridge and the client are all set up here, before onViewCreated loads
        // the first page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        setupJavascriptInterface(mWebView);
        mWebView.setWebViewClient(getWebViewClient());

        updateTitle();

        return rootView;
    }

    protected abstract WebViewClient getWebViewClient();

    protected abstract void setupJavascriptInterface(WebView webView);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only this first attempt may prompt for tips.
        initiatePayment(true);
    }

    public void setVisibleTotalPriceHeader(boolean visible) {
        if (mTotalPriceHeaderContainer != null) {
            mTotalPriceHeaderContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void initiatePayment(boolean chooseTips) {
        // While promptForTips returns true, loading waits; onTipsReceived starts it once a tip
        // arrives.
        if (chooseTips && promptForTips()) {
            return;
        }

        initiateWebPageLoading(mWebView);
        // With a voided original payment, initiateWebPageLoading may be running a void, so the
        // state it set is left as it is.
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()){
            return;
        }
        setState(State.DEFAULT);
    }

    @Override
    protected void onSignatureReceived(String signature) {
        super.onSignatureReceived(signature);

        // Leaves the signature state before the subclass finalizes.
        setState(State.DEFAULT);
        finalizePayment();
    }

    protected abstract void finalizePayment();

    @Override
    protected void onWaitingForTips() {
        setStatusText(R.string.waiting_for_tips);

        setState(State.TIPS);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);

        setState(State.DEFAULT);
        // The payment page is loaded only after the tip has been received.
        initiateWebPageLoading(mWebView);
    }

    protected void onTransactionCompleted() {
        // Example: the company requires a signature and the customer display can capture it, so
        // the display switches to SIGNATURE and this screen waits in LOADING. If the display
        // cannot capture it, the signature pad opens here. If no signature is required, the
        // signature is cleared and the payment finalizes at once.
        boolean signatureRequired = DBCompany.requireSignature() && isSignatureEnabled();
        boolean customerCaptureSignature = signatureRequired && DBCustomerDisplay.canCaptureSignature();
        State newState = State.DEFAULT;

        if (customerCaptureSignature) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
            setStatusText(R.string.cc_payment_waiting_for_signature);
            // The customer display captures the signature, so this screen waits with the status
            // text shown.
            newState = State.LOADING;
        }

        if (signatureRequired && !customerCaptureSignature) {
            newState = State.SIGNATURE;
        }

        if (!customerCaptureSignature && !signatureRequired){
            // Clears any earlier signature so none is attached when none was required.
            setSignature(null);
            finalizePayment();
        } else {
            setState(newState);
        }
    }

    protected abstract void initiateWebPageLoading(WebView webView);
}
