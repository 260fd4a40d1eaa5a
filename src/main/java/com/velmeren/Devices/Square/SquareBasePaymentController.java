/*
 * Handles the Square work that payment controllers share: reporting readiness on connect, checking
 * the stored access token, and sending refunds or voids to the location's transaction refund
 * endpoint. The token check also chooses the location and stores it in a static field that every
 * controller shares. refund refuses to run until that field holds an id, so validation must finish
 * first. Results reach the device listener as a TransactionInfo on success, or as null with a
 * message on failure.
 */
package com.velmeren.Devices.Square;

import android.text.TextUtils;

import com.android.volley.Request;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PaymentContext;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the Square payment controllers share: the merchant's access token and location, and
 * refunds and voids of Square transactions through the Square API. A transaction to refund is
 * named "transactionId:tenderId".
 */
public abstract class SquareBasePaymentController extends PaymentDeviceController {
    /**
     * Only validateAccessToken sets this field. Because it is static, one validation serves every
     * controller instance, and refund stops early while the field is null or empty.
     */
    protected static String sSquareLocationId;

    protected int mAmountInCents;

    /**
     * Called when the device connects; reports the device ready.
     */
    protected void onInitialized() {
        // Connected is reported before initialized. No network call is made here, so a bad token
        // is only detected by validateAccessToken.
        setDeviceStatus(DeviceStatus.CONNECTED, "");
        setDeviceStatus(DeviceStatus.INITIALIZED, "");
    }

    @Override
    public void connect() {
        onInitialized();
    }

    /**
     * Checks the company's access token against the Square API and takes the company's Square
     * location, or the merchant's first location.
     */
    protected void validateAccessToken(final Callback<Object> callback) {
        // Without a token no request is sent, and both the device status and the callback report
        // the failure.
        if (TextUtils.isEmpty(SquareApiTask.getAccessToken())) {
            setDeviceStatus(DeviceStatus.ERROR, "Square access token is missing. Please authorize Square in the back office.");
            callback.onError(new Exception("Square access token is missing."));
            return;
        }

        // A null location id makes this a GET of the merchant's location list.
        final SquareApiTask task = new SquareApiTask(Request.Method.GET, null) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONArray locations = json.optJSONArray("locations");
                DBCompany company = DBCompany.currentCompany();
                String locationId = company != null ? company.sqLocationId : null;
                // The company's configured location takes priority, and the first listed location
                // is only a fallback. optString yields an empty string when that entry has no id.
                if (TextUtils.isEmpty(locationId) && locations != null && locations.length() > 0) {
                    locationId = locations.optJSONObject(0).optString("id");
                }
                // This is assigned before finish is signalled because onTaskFinished passes the
                // field to the callback. With no configured location and no listed one, the
                // callback still succeeds, with null.
                sSquareLocationId = locationId;
                notifyListenerOfFinish();
            }
        };
        task.setListener(new WebTask.WebTaskListener() {
            @Override
            public void onTaskStarted(WebTask webTask) {}

            @Override
            public void onTaskFinished(WebTask webTask) {
                callback.onSuccess(sSquareLocationId);
            }

            @Override
            public void onTaskProgressChanged(WebTask webTask, float progress) {}

            @Override
            public void onTaskDataPageChanged(WebTask webTask, int pageIndex, int pageCount) {}

            @Override
            public void onTaskFailed(WebTask webTask, Exception error) {
                LogManager.log("Square > access token validation failed: %s", error);
                setDeviceStatus(DeviceStatus.ERROR, "Square access token is not valid: " + error.getLocalizedMessage());
                callback.onError(error);
            }
        });
        task.execute();
    }

    @Override
    public void beginRefundWithAmount(int cents, String transactionId) {
        refund(cents, transactionId, false);
    }

    /**
     * A Square transaction can't be voided once captured, so a void refunds its whole amount.
     */
    @Override
    public void beginVoidWithAmount(int cents, String transactionId) {
        refund(cents, transactionId, true);
    }

    private void refund(final int cents, String transactionId, final boolean isVoid) {
        // For "T1:D1", ids[0] is the transaction and ids[1] the tender. A null id, or one without
        // a colon, yields fewer than two parts and is refused before any request is made.
        String[] ids = transactionId != null ? transactionId.split(":") : new String[0];
        if (ids.length < 2 || TextUtils.isEmpty(sSquareLocationId)) {
            completeTransaction(null, "Square transaction can't be refunded: unknown transaction or location.");
            return;
        }

        PaymentContext paymentContext = getPaymentContext();
        // The currency comes from the payment context and falls back to USD when there is no
        // context or it has no code.
        String currencyCode = paymentContext != null && !TextUtils.isEmpty(paymentContext.getCurrencyCode()) ? paymentContext.getCurrencyCode() : "USD";
        Map<String, Object> amountMoney = new HashMap<>();
        // The amount is sent in the smallest currency unit as given, e.g. 1250 means 12.50.
        amountMoney.put("amount", cents);
        amountMoney.put("currency", currencyCode);
        Map<String, Object> params = new HashMap<>();
        // Each refund call gets a new random key, so Square treats every call as a distinct refund
        // request.
        params.put("idempotency_key", UUID.randomUUID().toString());
        params.put("tender_id", ids[1]);
        params.put("amount_money", amountMoney);
        params.put("reason", isVoid ? "Void" : "Refund");

        // This is kept in a final local so the anonymous task can build its URL from it.
        final String squareTransactionId = ids[0];
        setDeviceStatus(DeviceStatus.PROGRESS, isVoid ? "Voiding payment" : "Refunding payment");
        SquareApiTask task = new SquareApiTask(Request.Method.POST, sSquareLocationId, params) {
            @Override
            public String getUrl() {
                // This yields, for example, .../v2/locations/L1/transactions/T1/refund.
                return super.getUrl() + String.format("/transactions/%s/refund", squareTransactionId);
            }

            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONObject refund = json.optJSONObject("refund");
                TransactionInfo info = new TransactionInfo();
                info.mIsSuccessful = refund != null;
                info.isVoid = isVoid;
                info.mTransactionId = refund != null ? refund.optString("id") : null;
                info.mAuthorizationCode = refund != null ? refund.optString("tender_id") : null;
                // The approved amount is the requested cents converted to currency units, e.g.
                // 1250 gives 12.5 before rounding. It is not read from the response.
                info.mApprovedAmount = Money.roundToCents(cents / 100.0);
                // A response without a refund object is reported as a failure with a null info.
                completeTransaction(info.mIsSuccessful ? info : null, info.mIsSuccessful ? null : "Square refund failed.");
                notifyListenerOfFinish();
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // A failed request reports its error message to the device listener directly,
                // since this task has no WebTaskListener set.
                completeTransaction(null, "Square refund failed: " + e.getLocalizedMessage());
            }
        };
        task.execute();
    }

    private void completeTransaction(TransactionInfo info, String message) {
        // Without a device listener the outcome is dropped.
        if (mDeviceListener != null) {
            mDeviceListener.onTransactionCompleted(info, message);
        }
    }
}
