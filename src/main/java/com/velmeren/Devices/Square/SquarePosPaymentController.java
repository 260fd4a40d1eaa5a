/*
 * Charges a card sale by launching the Square Point of Sale app through the POS SDK's charge
 * intent, then handles the app's answer in onActivityResult. On success it checks that the
 * returned request metadata matches the transaction id saved in Settings. It then fetches tender
 * details from Square's API with GetCardDetailsTask and hands a TransactionInfo to the device
 * listener. mAmountInCents is set in beginSaleWithAmount and read again when the result arrives,
 * so both calls must reach the same singleton. The PosClient is created lazily, shared statically
 * and dropped by deauthorize.
 */
package com.velmeren.Devices.Square;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.PaymentContext;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquarePosPaymentController extends SquareBasePaymentController {
    /**
     * Single shared instance, so the amount stored when a sale starts is still there when the
     * activity result is delivered to it.
     */
    private static final SquarePosPaymentController sInstance = new SquarePosPaymentController();
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int CHARGE_REQUEST_CODE = 1001;
    /**
     * Milliseconds given to autoReturn, so the Square app returns here about 3.2 seconds after
     * finishing a charge.
     */
    private static final int AUTO_RETURN_TIMEOUT = 3200;
    private static PosClient sSquarePosClient;

    public static SquarePosPaymentController getInstance() {
        return sInstance;
    }

    private PosClient getSquarePosClient() {
        // The client is built once and cached in the static field; deauthorize clears it so the
        // next call builds a fresh one.
        if (sSquarePosClient == null) {
            sSquarePosClient = PosSdk.createClient(getApplicationContext(), "YOUR_SQUARE_APPLICATION_ID");
        }

        return sSquarePosClient;
    }

    @Override
    protected void onInitialized() {
       // Status changes only when token validation succeeds, and CONNECTED is set before
       // INITIALIZED.
       validateAccessToken(new Callback<Object>() {
           @Override
           public void onSuccess(Object result) {
               SquarePosPaymentController.this.setDeviceStatus(DeviceStatus.CONNECTED, "");
               SquarePosPaymentController.this.setDeviceStatus(DeviceStatus.INITIALIZED, "Connecting to Square Register");
           }
       });
    }

    @Override
    public void deauthorize(Callback<Object> callback) {
        // Clearing the cached client before the base deauthorization forces getSquarePosClient to
        // create a new client on next use.
        sSquarePosClient = null;
        super.deauthorize(callback);
    }

    @Override
    public void beginSaleWithAmount(int amountInCents) {
        // Kept for onActivityResult, which derives the sale amount and the tip from it.
        mAmountInCents = amountInCents;
        PaymentContext paymentContext = getPaymentContext();
        String currencyCodeName = paymentContext == null ? null : paymentContext.getCurrencyCode();
        // USD is used when there is no payment context, the code is empty, or CurrencyCode.valueOf
        // rejects the name, in which case the exception is logged and USD kept; for example "CAD"
        // gives CAD and "" gives USD.
        CurrencyCode currencyCode = CurrencyCode.USD;
        try {
            currencyCode = CurrencyCode.valueOf(TextUtils.isEmpty(currencyCodeName) ? "USD" : currencyCodeName);
        } catch (Exception e) {
            LogManager.log(e);
        }

        ChargeRequest.Builder requestBuilder = new ChargeRequest.Builder(amountInCents, currencyCode);
        requestBuilder.autoReturn(AUTO_RETURN_TIMEOUT, TimeUnit.MILLISECONDS);
        requestBuilder.restrictTendersTo(ChargeRequest.TenderType.CARD);

        // The charge is tied to a business location only when a location id is known.
        if (!TextUtils.isEmpty(sSquareLocationId)) {
            requestBuilder.enforceBusinessLocation(sSquareLocationId);
        }

        // The current transaction id goes out as both note and request metadata; onActivityResult
        // compares the returned metadata with this same setting to reject responses that belong to
        // a different order.
        String currentTransactionId = Settings.getString(DBOrder.CURRENT_TRANSACTION_ID);
        if (!TextUtils.isEmpty(currentTransactionId)) {
            requestBuilder.note(currentTransactionId);
            requestBuilder.requestMetadata(currentTransactionId);
        }

        ChargeRequest request = requestBuilder.build();
        try {
            // The cast requires the controller's context to be an Activity, and PROGRESS is set
            // only once the launch succeeds; a missing Square app surfaces as
            // ActivityNotFoundException and gets its own message.
            Intent intent = getSquarePosClient().createChargeIntent(request);
            ((Activity)getContext()).startActivityForResult(intent, CHARGE_REQUEST_CODE);
            setDeviceStatus(DeviceStatus.PROGRESS, "Payment in progress");
        } catch (Exception ex) {
            String errorMessage;
            if (ex instanceof ActivityNotFoundException) {
                errorMessage = "Square Register is not installed.";
            } else {
                errorMessage = "Square payment service is unavailable. Please contact merchant support.";
            }
            LogManager.log(errorMessage);
            setDeviceStatus(DeviceStatus.ERROR, errorMessage);
        }
    }

    @Override
    public void disconnect() {
        // No disconnect action is needed
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Without a listener the result is dropped and no status is changed.
        if (mDeviceListener == null) {
            return;
        }

        LogManager.log("Square > onActivityResult: request code: %d, result code: %d", requestCode, resultCode);
        if (requestCode == CHARGE_REQUEST_CODE) {
            // A null intent is reported as a failure without parsing anything.
            if (data == null) {
                mDeviceListener.onTransactionCompleted(null, "Square Register was uninstalled or stopped working");
            } else if (resultCode == Activity.RESULT_OK) {
                final ChargeRequest.Success success = getSquarePosClient().parseChargeSuccess(data);
                String transactionId = Settings.getString(DBOrder.CURRENT_TRANSACTION_ID);
                // Objects.equals treats two nulls as equal, so a sale started with no saved
                // transaction id accepts a response without metadata; on a mismatch only the ERROR
                // status is set and the listener is not called.
                if (!Objects.equals(success.requestMetadata, transactionId)) {
                    setDeviceStatus(DeviceStatus.ERROR, "Invalid payment response");
                    LogManager.log("Square > Received payment response for different order id: %s, expected: %s", success.requestMetadata, transactionId);
                    return;
                }

                setDeviceStatus(DeviceStatus.PROGRESS, "Retrieving transaction details");

                GetCardDetailsTask getCardDetailsTask = new GetCardDetailsTask(success.serverTransactionId, sSquareLocationId);
                getCardDetailsTask.setListener(new WebTask.WebTaskListener() {
                    @Override
                    public void onTaskStarted(WebTask webTask) {}

                    @Override
                    public void onTaskFinished(WebTask webTask) {
                        LogManager.log("Square > GetCardDetailsTask completed successfully.");
                        GetCardDetailsTask task = (GetCardDetailsTask)webTask;
                        TransactionInfo txnResult = getTransactionInfo(success);
                        txnResult.mAuthorizationCode = task.cardDetails.tenderId;
                        txnResult.mMaskedPan = TransactionReceiptData.formattedMaskedPan(task.cardDetails.last4);
                        txnResult.mCardType = task.cardDetails.cardBrand;
                        // The API amount replaces the default approved amount, and any excess over
                        // the sale amount becomes the tip: 1000 cents gives 10.00, so an approved
                        // 12.50 yields a tip of 2.50; an equal or smaller amount leaves the tip
                        // unset.
                        if (task.cardDetails.transactionAmount != null) {
                            txnResult.mApprovedAmount = task.cardDetails.transactionAmount;
                        }
                        double preTaxAmount = Money.roundToCents(mAmountInCents / 100.0);
                        if (txnResult.mApprovedAmount > preTaxAmount) {
                            txnResult.mTipAmount = txnResult.mApprovedAmount - preTaxAmount;
                        }
                        mDeviceListener.onTransactionCompleted(txnResult, null);
                    }

                    @Override
                    public void onTaskProgressChanged(WebTask webTask, float progress) {}

                    @Override
                    public void onTaskDataPageChanged(WebTask webTask, int pageIndex, int pageCount) {}

                    @Override
                    public void onTaskFailed(WebTask webTask, Exception ex) {
                        String errorMessage = ex.getLocalizedMessage();
                        LogManager.log("Square > GetCardDetailsTask failed. %s", errorMessage);
                        // The charge itself succeeded, so both branches report success with blank
                        // card fields; a failure message mentioning "token" first shows a warning
                        // dialog, and the listener is called only when that dialog is clicked.
                        if (errorMessage.contains("token")) {
                            showTokenWarning(
                                    "Transaction was successful, but payment details could not be retrieved. Your Square access token may have been revoked or expired.",
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mDeviceListener.onTransactionCompleted(getTransactionInfo(success), null);
                                        }
                                    });
                        } else {
                            mDeviceListener.onTransactionCompleted(getTransactionInfo(success), null);
                        }
                    }
                });
                getCardDetailsTask.execute();
            } else {
                ChargeRequest.Error error = getSquarePosClient().parseChargeError(data);
                // An already-running transaction only raises an ALERT status without notifying the
                // listener; any other error is passed to the listener with the code's ordinal, its
                // name and the debug description.
                if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                    setDeviceStatus(DeviceStatus.ALERT, "A transaction is already in progress");
                } else {
                    String errorMessage = String.format(Locale.US, "Transaction failed, error code: %d (%s) \nReason: %s", error.code.ordinal(), error.code, error.debugDescription);
                    mDeviceListener.onTransactionCompleted(null, errorMessage);
                }
            }
        }
    }

    /**
     * Builds the baseline successful result: the server transaction id is preferred over the
     * client one, card fields are empty strings, and the amount comes from the stored cents, for
     * example 1999 becomes 19.99.
     */
    private TransactionInfo getTransactionInfo(ChargeRequest.Success success) {
        TransactionInfo info = new TransactionInfo();
        info.mIsSuccessful = true;
        info.mTransactionId = (success.serverTransactionId != null) ? success.serverTransactionId : success.clientTransactionId;
        info.mAuthorizationCode = "";
        info.mMaskedPan = "";
        info.mCardType = "";
        info.mApprovedAmount = Money.roundToCents(mAmountInCents / 100.0);

        return info;
    }

    /**
     * The fixed re-authentication text is appended after the given message with a blank line
     * between them, and onCompletion runs when the dialog button is clicked.
     */
    private static void showTokenWarning(String message, final Runnable onCompletion) {
        String warningMessageFormat = "%s\n\n%s";
        String messageDetails = "Please re-authenticate your Square account in Franpos back office in Settings > Payment Methods. Until access token is re-issued, Franpos will not be able to capture payment details such as credit card's last 4 digits or card type for any future transactions and you will not be able to process a refund for these payments through Franpos.";
        String warningMessage = String.format(warningMessageFormat, message, messageDetails);
        ICAlertDialog.warning(warningMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
    }

    /**
     * Values parsed from the first tender of a Square transaction; fields stay null when the
     * response lacks them.
     */
    private static class CardDetails {
        String transactionId;
        String tenderId;
        String status;
        String transactionDate;
        String cardBrand;
        String last4;
        String entryMethod;
        Double transactionAmount;
    }

    /**
     * Appends "/transactions/<id>" to the base URL from SquareApiTask and, on a valid JSON reply,
     * either fills cardDetails and signals finish or signals an error.
     */
    private class GetCardDetailsTask extends SquareApiTask {
        private String mTransactionId;
        CardDetails cardDetails;

        GetCardDetailsTask(String transactionId, String locationId) {
            super(0, locationId);
            mTransactionId = transactionId;
        }

        @Override
        public String getUrl() {
            return super.getUrl() + String.format("/transactions/%s", mTransactionId);
        }

        @Override
        protected void onReceivedValidJson(JSONObject json) {
            JSONObject transactionJson = json.optJSONObject("transaction");

            // A missing transaction object or an empty tender list is reported through
            // notifyListenerOfError, and cardDetails stays null.
            if (transactionJson == null) {
                notifyListenerOfError(new Exception("Failed to get Square transaction details"));
                return;
            }

            JSONArray tendersJsonArray = transactionJson.optJSONArray("tenders");
            if (tendersJsonArray == null || tendersJsonArray.length() == 0) {
                notifyListenerOfError(new Exception("Failed to get Square tenders"));
                return;
            }

            // Only the first tender is read; any others are just logged.
            if (tendersJsonArray.length() > 1) {
                LogManager.log("Square > Multiple tenders detected, which is not supported!");
            }

            JSONObject firstTenderJson = tendersJsonArray.optJSONObject(0);
            cardDetails = new CardDetails();
            cardDetails.transactionId = firstTenderJson.optString("transaction_id");
            cardDetails.tenderId = firstTenderJson.optString("id");
            cardDetails.transactionDate = firstTenderJson.optString("created_at");
            // Status, entry method, brand and last four stay null when card_details or its card
            // object is absent.
            JSONObject cardDetailsJson = firstTenderJson.optJSONObject("card_details");
            if (cardDetailsJson != null) {
                JSONObject cardJson = cardDetailsJson.optJSONObject("card");
                cardDetails.status = cardDetailsJson.optString("status");
                cardDetails.entryMethod = cardDetailsJson.optString("entry_method");
                if (cardJson != null) {
                    cardDetails.cardBrand = cardJson.optString("card_brand");
                    cardDetails.last4 = cardJson.optString("last_4");
                }
            }

            JSONObject amountJson = firstTenderJson.optJSONObject("amount_money");
            if (amountJson != null) {
                // Converts the smallest currency unit to a decimal, for example 1250 becomes 12.5;
                // optInt yields 0 when "amount" is missing, so transactionAmount is null only when
                // amount_money itself is absent.
                cardDetails.transactionAmount = Money.roundToCents(amountJson.optInt("amount") / 100.0);
            }

            notifyListenerOfFinish();
        }
    }
}
