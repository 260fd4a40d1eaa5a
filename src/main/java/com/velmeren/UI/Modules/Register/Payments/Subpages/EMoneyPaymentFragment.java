/*
 * Runs an EMoney card payment or void inside a web view and turns the result into a payment
 * record. Loading first either voids the original payment through a server task, or asks the
 * server whether a transaction with the order's stored transaction id already finished. The web
 * plugin loads only when that lookup fails. Results come from the lookup or from the page through
 * a JavaScript bridge, and both feed one parser. That parser fills receipt data, the transaction
 * JSON and an optional cropped signature, then completes or errors on the main thread. Every state
 * change resets a countdown that runs only while processing.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.ETS.EMoneyReceiptData;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetCreditCardPaymentStatusTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentErrorReceipts.PaymentErrorDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.NetworkingManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EMoneyPaymentFragment extends WebFormBasedCreditCardPaymentFragment {
    /**
     * Appended to the back-office URL and filled by requestPlugIn in this order: amount, terminal
     * id, temporary order id, custom transaction id, refund flag, manual-entry flag, session key,
     * save-card flag.
     */
    private static final String EMONEY_URL_TEMPLATE = "emoney?amount=%f&terminalId=%s&temporaryOrderId=%s&customTransactionId=%s&isRefund=%s&allowCCManualTransactions=%s&sessionId=%s&saveCreditCard=%s";
    /**
     * Lowercase fragments looked for in the lowercased message of a completed payment; a message
     * containing either one, such as "Approved", counts as success.
     */
    private static final String SUCCESS_SALE_MESSAGE_PART = "approv";
    private static final String SUCCESS_REFUND_MESSAGE_PART = "credit";

    /**
     * Created lazily by getReceiptData and filled from the transaction details of a successful
     * response.
     */
    private EMoneyReceiptData mReceiptData;
    /**
     * JSON text of the successful transaction details. Once it is set, notify ignores further page
     * messages, and finalizePayment stores it on the payment as external data.
     */
    private String mTransactionData;

    /**
     * Countdown length in seconds, read from settings in onStart.
     */
    private int mPinPadTimeout;

    /**
     * Bound to the main looper so that callbacks from tasks and the JavaScript bridge reach the UI
     * only on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void requestToCancelPayment() {
        DBPayment voidPayment = getOriginalPayment();
        boolean isVoid = voidPayment != null && voidPayment.isVoid();
        boolean stillProcessing = mState == State.PROCESSING;

        // Cancelling is refused while a void is under way or the terminal is still processing; the
        // user is told to finish instead.
        if(isVoid || stillProcessing) {
            ICAlertDialog.warning(R.string.cc_payment_please_finish);
        } else {
            super.requestToCancelPayment();
        }
    }

    /**
     * With onError true the checks above are skipped. The failed-void callback uses this so the
     * screen can close even though the original payment is a void.
     */
    public void requestToCancelPayment(boolean onError) {
        if(onError) {
            super.requestToCancelPayment();
        } else {
            requestToCancelPayment();
        }
    }

    /**
     * Exposed to the page as "external"; the page reports its result by calling notify with a JSON
     * string carrying success, message and data.
     */
    private class EMoneyJavaScriptInterface {
        @JavascriptInterface
        public void notify(final String args) {
            LogManager.log("Received message from EMoney plugin");
            // Empty messages are dropped, and so is every message after a successful response with
            // data has been parsed.
            if (TextUtils.isEmpty(args) || !TextUtils.isEmpty(mTransactionData)) {
                LogManager.log("Skipped empty or already parsed EMoney message");
                return;
            }

            try {
                LogManager.log("Parsing received EMoney message: %s", args);
                Activity parentActivity = getActivity();
                JSONObject response = new JSONObject(args);
                boolean isSuccess = response.optBoolean("success");
                parseEMoneyResponse(isSuccess, response, parentActivity);
            } catch (Exception error) {
                error.printStackTrace();
                onError(error.getMessage());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mPinPadTimeout = Settings.getInt(PaymentDeviceController.PIN_PAD_TIMEOUT, PaymentDeviceController.DEFAULT_PIN_PAD_TIMEOUT);
    }

    protected EMoneyReceiptData getReceiptData() {
        if (mReceiptData == null) {
            mReceiptData = new EMoneyReceiptData();
        }
        return mReceiptData;
    }

    @Override
    protected void setupJavascriptInterface(WebView webView) {
        // The page delivers its result by calling external.notify(...).
        webView.addJavascriptInterface(new EMoneyJavaScriptInterface(), "external");
    }

    @Override
    protected void initiateWebPageLoading(final WebView webView) {
        LogManager.log("Requesting loading EMoney plugin");

        final Activity activity = getActivity();
        DBOrder order = getOrder();
        final DBPayment originalPayment = getOriginalPayment();
        DBCustomer customer = order.getCustomer();
        final String orderId = order.temporaryOrderId;

        // The id is created once and kept on the order, so a reload after an interrupted attempt
        // asks the server about the same transaction instead of starting a new one.
        // parseEMoneyResponse clears it once any result is handled.
        String customPaymentTransactionId = order.getCustomAttributes().customPaymentTransactionId;
        if (TextUtils.isEmpty(customPaymentTransactionId)) {
            order.getCustomAttributes().customPaymentTransactionId = customPaymentTransactionId = UUID.randomUUID().toString();
        }

        final String paymentTransactionId = customPaymentTransactionId;

        // The void path needs both a customer and an original payment marked as void. A void with
        // no customer falls through to the status lookup and plugin path.
        if (customer != null && originalPayment != null && originalPayment.isVoid()) {
            LogManager.log("Voiding EMoney payment (mId: %d): %.2f", originalPayment.mobileId, originalPayment.paymentAmount);
            CreditCardVoidTask task = new CreditCardVoidTask(orderId, customer.id,
                    originalPayment.creditCardProviderId,
                    originalPayment.externalTransactionData,
                    null,
                    false,
                    new CreditCardVoidTask.CreditCardVoidCompletionListener() {
                        @Override
                        public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean isSuccess, String message, CreditCardPaymentTask.CreditCardPaymentResponse paymentResponse) {
                            // Task callbacks are posted to the main handler before touching the
                            // UI. A failed void shows the message and closes through the onError
                            // overload, which skips the void check in requestToCancelPayment.
                            if (isSuccess) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyListenerOfCancelledPayment(originalPayment);
                                    }
                                });
                            } else {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ICAlertDialog.toastError(message);
                                        requestToCancelPayment(true);
                                    }
                                });
                            }
                        }
                    });

            setState(State.LOADING);
            setStatusText(R.string.cc_payment_voiding);
            task.execute();

            getCustomerDisplay().pushMessage(R.string.cc_payment_voiding, false);
        } else {
            // The server is asked for the status of this transaction id first. If the lookup fails
            // the plugin is loaded; otherwise the stored result is parsed directly and the page is
            // never loaded.
            GetCreditCardPaymentStatusTask task = new GetCreditCardPaymentStatusTask(orderId,
                    paymentTransactionId, new GetCreditCardPaymentStatusTask.CompletionListener() {
                        @Override
                        public void onCompleted(GetCreditCardPaymentStatusTask task, boolean isSuccess, String errorMessage, String paymentJson) {
                            if (isSuccess) {
                                try {
                                    JSONObject paymentResponse = new JSONObject(paymentJson);
                                    boolean isPaymentCompleted = paymentResponse.optString("status").equals("Completed");
                                    String responseMessage = paymentResponse.optString("message", "");
                                    String paymentMessage = responseMessage.toLowerCase();
                                    // Success needs status "Completed" and a message containing
                                    // one of the two fragments: "Completed" with "Approved"
                                    // passes, while "Completed" with "Declined", or any other
                                    // status, fails.
                                    isSuccess = isPaymentCompleted &
                                            (paymentMessage.contains(SUCCESS_SALE_MESSAGE_PART)
                                                    || paymentMessage.contains(SUCCESS_REFUND_MESSAGE_PART));

                                    // Rewrapped in the same shape as a page message, with data and
                                    // message keys, so parseEMoneyResponse handles both sources
                                    // alike.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("data", paymentResponse);
                                    jsonObject.put("message", responseMessage);

                                    parseEMoneyResponse(isSuccess, jsonObject, activity);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestPlugIn(webView);
                                    }
                                });
                            }
                        }
                    });

            setState(State.LOADING);
            setStatusText(R.string.please_wait);
            task.execute();
        }
    }

    /**
     * Builds the plugin URL from the order, the company and the session, shows the processing
     * message on the customer display, then loads the URL.
     */
    private void requestPlugIn(WebView webView) {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        double amount = getFullPaymentAmount();
        String orderTempId = order.temporaryOrderId;
        String customPaymentTransactionId = order.getCustomAttributes().customPaymentTransactionId;
        String isRefund = Boolean.toString(isRefund());
        // The save-card flag is "true" only when the order has a customer that
        // DBCustomer.isValidCustomer accepts.
        String isValidCustomer = Boolean.toString(DBCustomer.isValidCustomer(order.getCustomer()));
        String sessionId = UserSession.getInstance().getClearSessionKey();
        // With no current company, %s formats the terminal id as the text "null".
        String terminalId = company == null ? null : company.getEMoneyTerminalId();
        String urlTemplate = Webservice.getInstance().getBackOfficeUrl() + EMONEY_URL_TEMPLATE;
        // %f is formatted with Locale.US and always gives six decimals, for
        // example 12.5 becomes "12.500000". The last argument fills saveCreditCard, and "true" fills
        // allowCCManualTransactions.
        String url = String.format(
                Locale.US,
                urlTemplate,
                amount,
                terminalId,
                orderTempId,
                customPaymentTransactionId,
                isRefund,
                "true",
                sessionId,
                isValidCustomer);

        getCustomerDisplay().pushMessage(R.string.cc_payment_processing_please_wait, false);

        webView.loadUrl(url);
        // The session key must not end up in the log
        String loggedUrl = TextUtils.isEmpty(sessionId) ? url : url.replace(sessionId, "***");
        LogManager.log("Loading EMoney plugin with: %s", loggedUrl);
    }

    @Override
    protected void finalizePayment() {
        LogManager.log("Finalizing EMoney payment");

        DBPayment originalPayment = getOriginalPayment();
        // A void ends here without building a new payment; the original is reported as cancelled.
        if (originalPayment != null && originalPayment.isVoid()) {
            LogManager.log("Canceling voided EMoney payment (mId: %d): %.2f", originalPayment.mobileId, originalPayment.paymentAmount);
            notifyListenerOfCancelledPayment(originalPayment);
        } else {
            // Amount and ids come from the transaction info parsed from the successful response,
            // so the recorded amount is what was approved, not what was requested.
            TransactionInfo info = getReceiptData().getTransactionInfo();
            double amount = info.mApprovedAmount;
            DBPayment payment = preparePayment(amount);

            payment.authorizationTransactionId = info.mTransactionId;
            payment.authorizationTransactionCode = info.mAuthorizationCode;
            // Stored as card type, a colon and the masked PAN, or just the card type and colon
            // when no PAN was returned.
            payment.maskedCardNumber = info.getCardType() + ":" + (info.mMaskedPan != null ? info.mMaskedPan : "");
            payment.externalTransactionData = mTransactionData;
            payment.signature = getSignature();

            finalizePayment(payment);
        }
    }

    /**
     * Shared by the page bridge and the status lookup callback, so it may run off the main thread;
     * UI work is posted to the main handler, directly or through onError.
     */
    private void parseEMoneyResponse(boolean isSuccess, JSONObject response, Activity activity) {
        JSONObject transactionDetails;

        if (isSuccess) {
            LogManager.log("EMoney transaction successful");
            transactionDetails = response.optJSONObject("data");
            getReceiptData().setEMoneyTransactionDetails(transactionDetails);

            if (transactionDetails != null) {
                LogManager.log("Parsing EMoney transaction response");
                mTransactionData = transactionDetails.toString();
                // The signature is downloaded and cropped before completion is posted, so it is
                // already set when onTransactionCompleted runs.
                extractCustomerSignature(transactionDetails);
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTransactionCompleted();
                }
            });
        } else {
            LogManager.log("EMoney transaction failed");
            String errorText = response.optString("message");
            transactionDetails = response.optJSONObject("data");
            // An error receipt is printed only when the failure response carries details.
            if (transactionDetails != null) {
                Log.w("EMoneyTransactionError", transactionDetails.toString());
                printErrorReceipt(errorText, activity);
            }
            onError(errorText);
        }

        // Cleared after success or failure so the next attempt gets a fresh transaction id instead
        // of finding this result again.
        getOrder().getCustomAttributes().customPaymentTransactionId = null;
    }

    private void extractCustomerSignature(JSONObject transactionDetails) {
        String customerSignature = transactionDetails.optString("customer_signature");


        // Empty values and values ending in "00000000" are treated as no signature.
        if (!TextUtils.isEmpty(customerSignature) && !customerSignature.endsWith("00000000")) {
            LogManager.log("Parsing and saving EMoney customer signature");

            Bitmap signatureImage = getBitmapFromURL(customerSignature);
            if (signatureImage == null) {
                LogManager.log("EMoney customer signature not found");
                return;
            }

            try {
                // Starts with an inverted box, left at the width and right at 0, so the first dark
                // pixel sets all four edges.
                int left = signatureImage.getWidth();
                int top = signatureImage.getHeight();
                int right = 0;
                int bottom = 0;
                int red;
                int green;
                int blue;
                int x;
                int y;

                for (x = 0; x < signatureImage.getWidth(); x++) {
                    for (y = 0; y < signatureImage.getHeight(); y++) {
                        int pixel = signatureImage.getPixel(x, y);

                        red = Color.red(pixel);
                        blue = Color.blue(pixel);
                        green = Color.green(pixel);

                        // A pixel counts as ink when any channel is below 200, so near-white
                        // background is left out of the box.
                        if (red < 200 || blue < 200 || green < 200) {
                            if (x < left) {
                                left = x;
                            }
                            if (y < top) {
                                top = y;
                            }
                            if (x > right) {
                                right = x;
                            }
                            if (y > bottom) {
                                bottom = y;
                            }
                        }
                    }
                }

                // Pads the box by 10 pixels and clamps it. For a 300x100 image with ink in x
                // 50-150 and y 20-60, the crop starts at (40,10) and is 120x60. With no ink the
                // width comes out negative, createBitmap throws, and the catch leaves no
                // signature.
                left -= 10;
                top -= 10;
                right += 10;
                bottom += 10;

                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }

                if (right >= signatureImage.getWidth()) {
                    right = signatureImage.getWidth() - 1;
                }
                if (bottom >= signatureImage.getHeight()) {
                    bottom = signatureImage.getHeight() - 1;
                }

                signatureImage = signatureImage.createBitmap(
                        signatureImage,
                        left,
                        top,
                        right - left,
                        bottom - top
                );

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Stored as a Base64 PNG, and signature capture is turned off because the terminal
                // already supplied one.
                signatureImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String sign = Base64.encodeToString(byteArray, Base64.DEFAULT);
                setSignature(sign);
                setSignatureEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap getBitmapFromURL(String src) {
        try {
            // Blocking download; a bad URL or connection failure returns null, as does a stream
            // BitmapFactory cannot decode.
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void printErrorReceipt(final String reason, final Activity activity) {
        // Printing runs after a 100 ms delay, through a handler on the calling thread's looper.
        // The lines are a fixed banner, the formatted full amount and the reason text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final double paymentAmount = getFullPaymentAmount();
                    List<String> content = new ArrayList<>();
                    content.add("TRANSACTION NOT COMPLETED");
                    content.add("AMOUNT: " + Money.formatCurrency(paymentAmount));
                    content.add("REASON: " + reason);

                    LogManager.log("Printing EMoney failed transaction: %.2f", paymentAmount);

                    if (activity != null) {
                        PaymentErrorDialog.printPaymentError(content, getFragmentManager());
                    } else {
                        LogManager.log("Unable to print EMoney payment error: activity not found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    private void onError(String message) {
        // Blank messages become "Unknown error". The state change is posted, so this may be called
        // from the bridge or task threads.
        final String errorMessage = TextUtils.isEmpty(message) ? "Unknown error" : message;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(State.ERROR);
                setStatusText(errorMessage);
            }
        });
    }

    /**
     * Ticks counted since the last state change; setState resets it.
     */
    private int mSecondsElapsed;

    private final Runnable mClockTimerRunnable = new Runnable() {
        public void run() {
            String txtSecondsLeft = LocalizationManager.getString(R.string.seconds_left);
            // With a 60-second timeout the status shows 60 down to 1, one per second. On the 61st
            // tick secondsLeft is 0, which ends in the error state and stops rescheduling.
            int secondsLeft = mPinPadTimeout - mSecondsElapsed++;

            if (secondsLeft < 1) {
                onError( LocalizationManager.getString(R.string.emoney_no_response_from_terminal) );
                return;
            }

            String timerStatus = String.format(Locale.US, "%s: %d", txtSecondsLeft, secondsLeft);
            setProcessingStatusText(timerStatus);

            mMainHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void setState(State state) {
        super.setState(state);

        // Every state change cancels a pending tick and zeroes the count, so the countdown runs
        // only while processing and restarts on each entry. The error state set by the timeout
        // stops it the same way.
        mMainHandler.removeCallbacks(mClockTimerRunnable);
        mSecondsElapsed = 0;

        if (state == State.PROCESSING) {
            mMainHandler.postDelayed(mClockTimerRunnable, 0);
        }
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap facIcon) {
                super.onPageStarted(webView, url, facIcon);
                // Each page load starts in the loading state, which also stops the countdown.
                setState(State.LOADING);
                setStatusText(R.string.please_wait);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                State state = getState();
                // A page that finishes after an error, such as a rejected certificate, stays in
                // the error state instead of starting the countdown.
                if (state == State.ERROR) return;
                setState(State.PROCESSING);
            }

            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                // Only an untrusted-certificate error gets the custom check; other SSL errors use
                // WebViewClient's default handling.
                if (error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
                    super.onReceivedSslError(view, handler, error);
                    return;
                }

                try {
                    SslCertificate sslCert = error.getCertificate();
                    // The certificate's encoded bytes are read from the bundle that saveState
                    // writes under "x509-certificate", then rebuilt as an X509Certificate for
                    // NetworkingManager.
                    Bundle bundle = sslCert.saveState(sslCert);
                    final byte[] certBytes = bundle.getByteArray("x509-certificate");
                    if (certBytes == null) {
                        super.onReceivedSslError(view, handler, error);
                        return;
                    }

                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(certBytes));

                    // After verification the load proceeds. On failure the fragment's own onError
                    // shows the message; it is qualified with the outer class because this
                    // callback has its own onError.
                    NetworkingManager.verifyCerts(new X509Certificate[]{certificate}, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            LogManager.log("Certificate from %s was explicitly trusted", error.getUrl());
                            handler.proceed();
                        }

                        @Override
                        public void onError(Exception e) {
                            String errorMessage = String.format("Could not load plugin, SSL certificate from %s could not be verified.", error.getUrl());
                            LogManager.log(e, errorMessage);
                            EMoneyPaymentFragment.this.onError(errorMessage);
                        }
                    });
                } catch (Exception e) {
                    // Any failure reading or parsing the certificate falls back to the default
                    // handling.
                    LogManager.log(e);
                    super.onReceivedSslError(view, handler, error);
                }
            }
        };
    }
}
