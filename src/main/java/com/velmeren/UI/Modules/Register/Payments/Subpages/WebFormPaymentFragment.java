/*
 * Card payment through a server-hosted web form. initiateWebPageLoading asks the server for a form
 * URL for the order's customer, amount and reference number, then loads that URL in the WebView.
 * Every navigation goes through handleRedirectUrl, which watches for the completion path. A
 * success flag there triggers fetching the payment log, whose data fills a DBPayment that is then
 * finalized; a failure flag switches to ERROR with the message from the URL. A voided original
 * payment is reversed with a void task instead of showing the form, and cancelling while loading
 * or processing asks for confirmation first.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.UrlHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetPaymentLogTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetWebPaymentFragmentUrlTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.Map;

public class WebFormPaymentFragment extends WebFormBasedCreditCardPaymentFragment {

    /**
     * Query parameter names read from the completion URL; success is parsed with
     * Boolean.parseBoolean, so any value other than "true" in any letter case counts as failure.
     */
    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_TRANSACTION_LOG_ID = "transactionLogId";

    /**
     * Matched anywhere in the URL with contains, not only as the path.
     */
    public static final String RESULT_URL_COMPLETED = "/payment/completed";

    public WebFormPaymentFragment() {
        setNavigationBarVisible(false);
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
           @Override
           public void onPageFinished(WebView view, String url) {
               super.onPageFinished(view, url);

               // onPageFinished also fires for the about:blank page loaded on entering ERROR, and
               // this check stops that from switching back to PROCESSING.
               if (getState() == State.ERROR) {
                   // Keep the error state
                   return;
               }

               setState(State.PROCESSING);
           }

           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
               // Returning true tells the WebView not to load the URL itself; handleRedirectUrl
               // loads it and then inspects it.
               handleRedirectUrl(view, url);

               return true;
           }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setVisibleTotalPriceHeader(true);
    }

    private void handleLoadedUrl(WebView webView, String url){
        // A null or empty URL from the server shows an error dialog instead of loading anything.
        if (!TextUtils.isEmpty(url)) {
            LogManager.log("Payment url loaded: %s", url);
            webView.loadUrl(url);
        } else {
            ICAlertDialog.error(LocalizationManager.getString(R.string.empty_url));
        }
    }

    private void handleRedirectUrl(WebView webView, String url) {
        webView.loadUrl(url);
        if (url == null) {
            return;
        }

        // Example: ".../payment/completed?success=true&transactionLogId=42" fetches log 42,
        // "success=false&message=Declined" shows ERROR with "Declined", and a completion URL
        // without a success parameter is ignored.
        if (url.contains(RESULT_URL_COMPLETED)) {
            Map<String, String> params = UrlHelper.getParameters(url);

            if (!params.containsKey(PARAM_SUCCESS)) {
                return;
            }

            boolean success = Boolean.parseBoolean(params.get(PARAM_SUCCESS));
            if (success) {
                getPaymentLog(params.get(PARAM_TRANSACTION_LOG_ID));
            } else {
                // ERROR shows the status view and retry button, so the message from the URL
                // appears there.
                setState(State.ERROR);
                setStatusText(params.get(PARAM_MESSAGE));
            }
        }
    }

    private void getPaymentLog(String paymentLogId) {
        TaskWithResultCompletionListener<GetPaymentLogTask.ResponseData> completionListener = new TaskWithResultCompletionListener<GetPaymentLogTask.ResponseData>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, GetPaymentLogTask.ResponseData result) {
                // On failure only an error dialog is shown; the screen stays in its current state.
                if (success) {
                    finalizePayment(result);
                } else {
                    ICAlertDialog.error(errorMessage);
                }
            }
        };
        new GetPaymentLogTask(paymentLogId, completionListener).execute();
    }

    @Override
    protected void finalizePayment() {}

    private void finalizePayment(GetPaymentLogTask.ResponseData transactionData) {
        // When the original payment was voided, the reversal is reported instead of building a new
        // payment.
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
            notifyListenerOfCancelledPayment(getOriginalPayment());
            return;
        }

        // The amount comes from the payment log, not from the form total.
        DBPayment payment = preparePayment(transactionData.amount);

        payment.transactionLogId = transactionData.id;
        payment.externalTransactionData = transactionData.transactionData;
        payment.paymentMethodId = transactionData.paymentMethodId;
        payment.creditCardProviderId = transactionData.providerId;

        // Receipt data may be absent; the authorization fields and masked card number are then
        // left unset.
        TransactionInfo transactionInfo = TransactionReceiptData.getTransactionInfoForPayment(payment);

        if (transactionInfo != null) {
            payment.authorizationTransactionId = transactionInfo.mTransactionId;
            payment.authorizationTransactionCode = transactionInfo.mAuthorizationCode;
            // Stored as cardType:pan, with nothing after the colon when the masked PAN is missing.
            payment.maskedCardNumber = transactionInfo.getCardType() + ":" + (transactionInfo.mMaskedPan != null ? transactionInfo.mMaskedPan : "");
        }

        finalizePayment(payment);
    }

    @Override
    protected void initiateWebPageLoading(final WebView webView) {
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();
        // Without a customer nothing is requested and the state is left unchanged.
        if (customer == null) {
            return;
        }

        // LOADING with the please-wait text is shown before either the void or the URL request
        // starts.
        setState(State.LOADING);
        setStatusText(R.string.please_wait);

        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        // Requests a SALE for the credit card method with the full payment amount and the order's
        // reference number.
        GetWebPaymentFragmentUrlTask.RequestParams params = new GetWebPaymentFragmentUrlTask.RequestParams(
                customer.id,
                GetWebPaymentFragmentUrlTask.Operation.SALE,
                this.getTransactionRefNumForOrder(order),
                PaymentMethod.Type.CreditCard,
                getFullPaymentAmount()
        );
        GetWebPaymentFragmentUrlTask.CompletionListener listener = new GetWebPaymentFragmentUrlTask.CompletionListener() {
            @Override
            public void onCompleted(GetWebPaymentFragmentUrlTask task, boolean isOK, String errorMessage, String fragmentUrl) {
                // Only the URL is passed on; handleLoadedUrl decides by whether it is empty.
                handleLoadedUrl(webView, fragmentUrl);
            }
        };

        new GetWebPaymentFragmentUrlTask(params, listener).execute();
    }

    /**
     * Same check as in TokenPaymentFragment, but this one starts the void directly, with no amount
     * and the fallback flag off, and keeps no reference to the task.
     */
    private boolean refundPaymentIfNeeded(DBOrder order, DBCustomer customer) {
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment != null && originalPayment.isVoid()) {
            new CreditCardVoidTask(order.temporaryOrderId, customer.id, originalPayment.creditCardProviderId,
                    originalPayment.externalTransactionData, null, false, getVoidCompletionListener()).execute();
            return true;
        }
        return false;
    }

    @Override
    protected void setupJavascriptInterface(WebView webView) {
        return;
    }

    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // On success the original payment is reported as cancelled; on failure the message
                // is shown and cancelling starts.
                if (success) {
                    notifyListenerOfCancelledPayment(getOriginalPayment());
                } else {
                    ICAlertDialog.toastError(message);
                    requestToCancelPayment();
                }
            }
        };
    }

    @Override
    public void requestToCancelPayment() {
        // In LOADING or PROCESSING a request may still be running, so the base cancel runs only
        // after the user confirms with Yes.
        if (getState() == State.PROCESSING || getState() == State.LOADING) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebFormPaymentFragment.super.requestToCancelPayment();
                }
            };
            ICAlertDialog.confirm(R.string.cancel_payment_title, Integer.valueOf(R.string.cancel_payment_message),
                    R.string.app_general_yes, R.string.app_general_no, confirmListener, null);
        } else {
            super.requestToCancelPayment();
        }
    }
}
