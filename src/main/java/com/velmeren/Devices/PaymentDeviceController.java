/*
 * Base for payment terminal drivers: it holds account and device status and reports each change to
 * a single PaymentDeviceListener. Its default behavior is meant to be overridden by subclasses.
 * Activation stores merchant credentials and calls initializeAccount, which by default marks the
 * account INITIALIZED at once. A session-close broadcast deactivates the account, and a company
 * data change broadcast marks the credentials as changed. Starting connections, sales, refunds and
 * voids is left to subclasses, and logging goes through one static FileLogger shared by all
 * instances.
 */
package com.velmeren.Devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.LocalizationManager;

import org.json.JSONObject;

public abstract class PaymentDeviceController {

    public abstract void connect();
    public abstract void disconnect();
    public abstract void beginRefundWithAmount(int cents, String transactionId);
    public abstract void beginSaleWithAmount(int cents);
    public abstract void beginVoidWithAmount(int cents, String transactionId);

    public enum AccountStatus {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ERROR
    }

    public enum DeviceStatus {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        PROGRESS,
        ERROR,
        ALERT
    }

    public enum DeviceOperation {
        DEVICE_CHECK,
        BATCH_CLOSE,
        TIP_REQUEST,
        DISPLAY_MESSAGE,
        GIFT_CARD_ACTIVATE,
        GIFT_CARD_DEACTIVATE,
        GIFT_CARD_BALANCE,
        FORCE_AUTH,
        ADJUST_TIP,
        TOKENIZE
    }

    public enum CardType {
        Credit("CREDIT"),
        Debit("DEBIT"),
        Gift("GIFT"),
        Ebt("EBT");

        private final String mCode;

        public String getCode() {
            return mCode;
        }

        CardType(String code) {
            mCode = code;
        }
    }

    public static final String GIFT_CARD_SUPPORT_KEY = "GIFT_CARD_SUPPORT_KEY";
    public static final String PIN_PAD_TIMEOUT = "PAX_PINPAD_TIMEOUT_KEY";

    public static final int PIN_PAD_MAX_LINE_LENGTH = 30;
    public static final int DEFAULT_PIN_PAD_TIMEOUT = 60;

    /**
     * Both statuses start as NOT_INITIALIZED, and activateWithCredentials only acts while the
     * account status is NOT_INITIALIZED or ERROR.
     */
    protected AccountStatus mAccountStatus = AccountStatus.NOT_INITIALIZED;
    protected DeviceStatus mDeviceStatus = DeviceStatus.NOT_INITIALIZED;

    protected PaymentDeviceListener mDeviceListener;
    protected TransactionReceiptData mReceiptData;

    private static FileLogger sFileLogger;

    private PaymentMethod mPaymentMethod;

    private Context mContext;

    protected String mMerchantId;
    protected String mMerchantPassword;
    protected boolean mGratuitySupported = false;
    /**
     * Set by activation and by the company data change broadcast; nothing in this class resets it.
     */
    protected boolean mCredentialsChanged = false;

    /**
     * Null means no restriction was set, and getCardTypeForCurrentRequest then falls back to
     * Credit.
     */
    private CardType mAllowedCardType = null;

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public CardType getAllowedCardType() {
        return mAllowedCardType;
    }

    public void setAllowedCardType(CardType allowedCardType) {
        mAllowedCardType = allowedCardType;
    }

    protected CardType getCardTypeForCurrentRequest() {
        CardType allowedType = getAllowedCardType();
        return allowedType != null ? allowedType : CardType.Credit;
    }

    public Context getApplicationContext() {
        return ICDevice.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private PaymentContext mPaymentContext;

    protected PaymentContext getPaymentContext() {
        return mPaymentContext;
    }

    protected void setPaymentContext(PaymentContext paymentContext) {
        mPaymentContext = paymentContext;
    }

    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from deactivate are swallowed so a failure does not escape the broadcast
            // callback.
            try {
                deactivate();
            } catch (Exception e) {
                // Do nothing...
            }
        }
    };

    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCredentialsChanged = true;
        }
    };

    public static class TipAdjustOperationRequest {
        public String transactionId;
        public int newTipAmount;
    }

    public static class ActivationFailedException extends Exception {}

    public static FileLogger getFileLogger() {
        return sFileLogger;
    }

    public static void setFileLogger(FileLogger fileLogger) {
        sFileLogger = fileLogger;
    }

    public void setDeviceListener(PaymentDeviceListener listener) {
        mDeviceListener = listener;
    }

    protected void setAccountStatus(AccountStatus status, String message) {
        // The status is stored even when no listener is set, so later activation checks see it.
        mAccountStatus = status;
        if (mDeviceListener != null) {
            mDeviceListener.onAccountStatusChanged(status, message);
        }
    }

    protected void setDeviceStatus(DeviceStatus status, String message) {
        // ALERT is passed to the listener but never stored, so mDeviceStatus keeps the last
        // non-alert status.
        if (status != DeviceStatus.ALERT) {
            mDeviceStatus = status;
        }
        if (mDeviceListener != null) {
            mDeviceListener.onDeviceStatusChanged(status, message);
        }
    }

    public PaymentDeviceController() {
        // Both receivers are registered in the constructor, so every controller instance reacts to
        // company data changes and session close.
        BroadcastManager.observeBroadcast(true, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(true, UserSession.SESSION_CLOSE_EVENT, mSessionCloseReceiver);
    }

    protected String getResponseCodesJsonFileName() {
        // A null or empty name makes formattedErrorMessage skip the response-code lookup.
        return null;
    }

    public void activate(Context context) throws ActivationFailedException {
        activateWithCredentials(null, null, context, false);
    }

    public void activateWithCredentials(String username, String password, Context context, boolean gratuitySupported) throws ActivationFailedException {
        // Activation is ignored while the account is INITIALIZING or INITIALIZED, so repeated
        // calls do not reinitialize it.
        if (mAccountStatus == AccountStatus.NOT_INITIALIZED ||
                mAccountStatus == AccountStatus.ERROR)
        {
            mContext = context;

            mMerchantId = username;
            mMerchantPassword = password;
            mGratuitySupported = gratuitySupported;

            mCredentialsChanged = true;

            initializeAccount();
        }
    }

    public void deactivate() {
        // Returning to NOT_INITIALIZED allows a later activateWithCredentials call to run again.
        setAccountStatus(AccountStatus.NOT_INITIALIZED, getLocalizedString(R.string.pinpad_account_not_initialized));
    }

    public void deauthorize(final Callback<Object> callback) {
        if (callback != null) {
            // The default succeeds at once and passes null.
            callback.onSuccess(null);
        }
    }

    /**
     * Synchronized and static, so log calls from different instances and threads write one at a
     * time, and messages are dropped when no logger is set.
     */
    protected static synchronized void log(final String tag, final String message) {
        FileLogger fileLogger = getFileLogger();
        if (fileLogger == null) {
            return;
        }

        fileLogger.log(tag, message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Override in child classes
    }

    /**
     * A code is appended to the message, followed by a reason if the JSON file maps that code; for
     * example, message "Declined" with code "05" and a mapping gives "Declined, error code: 05.
     * \nReason: <text>.", while without a code "Declined" becomes "Declined.".
     */
    protected String formattedErrorMessage(final String message, final String errorCode) {
        String baseMessage = message != null ? message : getLocalizedString(R.string.error_unknown);
        if (!TextUtils.isEmpty(errorCode)) {
            String codeDescription = null;
            if (!TextUtils.isEmpty(getResponseCodesJsonFileName())) {
                // The JSON asset is loaded again on every call that has a code.
                JSONObject responseCodes = AssetManager.loadJSONObject(getResponseCodesJsonFileName() + ".json");
                codeDescription = responseCodes != null ? responseCodes.optString(errorCode, null) : null;
            }

            StringBuilder fullMessageBuilder = new StringBuilder();
            fullMessageBuilder.append(String.format("%s, error code: %s.", baseMessage, errorCode));
            if (!TextUtils.isEmpty(codeDescription)) {
                fullMessageBuilder.append(String.format(" \nReason: %s.", codeDescription));
            }

            return fullMessageBuilder.toString();
        }

        return baseMessage.endsWith(".") ? baseMessage : baseMessage + ".";
    }

    protected String formattedErrorMessage(final String message, final int errorCode) {
        // Zero or negative codes count as no code and get only the trailing-period handling.
        return formattedErrorMessage(message, errorCode > 0 ? String.valueOf(errorCode) : null);
    }

    public void clearTransactionData() {
        mReceiptData = null;
    }

    public boolean isOperationSupported(DeviceOperation operation) {
        return false;
    }

    public void performOperation(DeviceOperation operation, Object operationData) {
        if (mDeviceListener == null) {
            return;
        }

        String errorText;
        // The base always reports failure with a null result; isOperationSupported only decides
        // which of two localized texts is sent.
        if (isOperationSupported(operation)) {
            errorText = getLocalizedString(R.string.pinpad_operation_not_supported);
        } else {
            errorText = getLocalizedString(R.string.pinpad_operation_not_implemented);
        }

        mDeviceListener.onOperationCompleted(false, errorText, null);
    }

    public void cancelTransaction() {
        String message = getLocalizedString(R.string.pinpad_processing_cannot_cancel);
        // Sent as ALERT, so PaymentDevice shows it as an alert and the stored device status does
        // not change.
        setDeviceStatus(DeviceStatus.ALERT, message);
    }

    public void acceptSignature(final String signatureImagePath, final TransactionReceiptData transactionData) {
        // Do nothing here
    }

    protected String getLocalizedString(int resourceId) {
        return LocalizationManager.getString(resourceId);
    }

    protected void validateCredentials(final Callback<Boolean> callback) {
        callback.onSuccess(true);
    }

    protected void initializeAccount() {
        // By default the account is ready immediately, and PaymentDevice.onAccountStatusChanged
        // responds by calling connect.
        setAccountStatus(AccountStatus.INITIALIZED, getLocalizedString(R.string.pinpad_account_initialized));
    }

    public interface PaymentDeviceListener {
        void onAccountStatusChanged(AccountStatus status, String message);
        void onDeviceStatusChanged(DeviceStatus status, String message);
        void onTransactionCompleted(TransactionInfo transactionInfo, String message);
        void onTransactionSignatureRequested(TransactionReceiptData receiptData, boolean signatureRequired);
        void onOperationCompleted(boolean success, String message, Object operationData);
    }
}
