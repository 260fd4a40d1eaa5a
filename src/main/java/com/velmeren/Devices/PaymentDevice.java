/*
 * Wraps a subclass-supplied PaymentDeviceController and turns its account, device and transaction
 * callbacks into calls on a PinPadTransactionListener and a PinPadOperationListener. A transaction
 * starts when beginTransactionWithAmount or returnTransactionById stores an amount and sets the
 * in-progress flag. processTransaction then waits until the controller reports device status
 * INITIALIZED, which sets the ready flag. Once both flags are set, it starts a void, sale or
 * refund, chosen from the stored original transaction and the amount's sign.
 * onTransactionCompleted clears the in-progress flag so the next transaction can begin, while
 * connect does nothing until a transaction listener is set and disconnect drops the listeners, the
 * context and the transaction data.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every method here fetches the controller through getDeviceController instead of keeping a copy,
 * so the listener, payment method and context set on it only carry over between calls if that
 * method returns the same instance each time.
 */
public abstract class PaymentDevice implements PaymentDeviceController.PaymentDeviceListener {
    private PaymentMethod mPaymentMethod;

    protected Context mContext;
    protected double mPaymentAmount;
    /**
     * Receipt data from the last signature request; confirmSignature hands it back to the
     * controller, and clearTransactionData resets it.
     */
    protected TransactionReceiptData mReceiptData;
    /**
     * Set only for returns and voids; when it is non-null, processTransaction can start a void or
     * a linked refund, and onTransactionCompleted copies card details from it.
     */
    protected TransactionInfo mOriginalTransactionInfo;
    protected PinPadTransactionListener mTransactionListener;
    protected PinPadOperationListener mOperationListener;
    /**
     * Guards against overlapping transactions: begin, return and void are ignored while it is
     * true, and it goes false on completion, on a zero amount or on disconnect.
     */
    protected boolean mIsTransactionInProgress;
    /**
     * Becomes true only when the controller reports device status INITIALIZED, and is reset by
     * connect and disconnect.
     */
    protected boolean mIsReadyForTransaction;
    private PaymentContext mPaymentContext;

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public void setContext(Context context) {
        LogManager.log("Setting payment device context to: %s", context);
        mContext = context;
        // The context is forwarded to the controller as well, so the setContext(null) in
        // disconnect clears both objects.
        getDeviceController().setContext(context);
    }

    public void setPaymentContext(PaymentContext paymentContext) {
        mPaymentContext = paymentContext;
    }

    public PaymentDeviceController.CardType getAllowedCardType() {
        return getDeviceController().getAllowedCardType();
    }

    public void setAllowedCardType(PaymentDeviceController.CardType allowedCardType) {
        getDeviceController().setAllowedCardType(allowedCardType);
    }

    public PaymentDevice() {
        // Always throws, so a device can only be built through a constructor that activates the
        // controller.
        throw new RuntimeException("Use custom constructor PaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported)");
    }

    public PaymentDevice(Context context) throws PaymentDeviceController.ActivationFailedException {
        // Passes an empty merchant id and a null password, so the log file name gets an empty
        // merchant segment.
        this(context, "", null, false);
    }

    public PaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported) throws PaymentDeviceController.ActivationFailedException {
        mContext = context;

        // This runs inside the superclass constructor, before any subclass field initializers, so
        // the subclass's getDeviceController must already work at this point.
        PaymentDeviceController controller = getDeviceController();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only the merchant id text before the first colon is used; for example, id "abc:xyz" with
        // company id 42 gives "iCR_abc_cid42_" plus the current yyyy-MM-dd date and ".txt".
        String logFilePath = String.format(Locale.US,
                "iCR_%s_cid%d_%s.txt",
                merchantId.split(":")[0],
                UserSession.getInstance().getCurrentCompanyId(),
                dateFormat.format(new Date()));

        FileLogger fileLogger = new FileLogger(logFilePath);
        // The logger is static on the controller class, so every controller writes to the logger
        // set by the most recently constructed device.
        PaymentDeviceController.setFileLogger(fileLogger);

        // The controller only activates when its account status is NOT_INITIALIZED or ERROR, so an
        // already initialized controller keeps its earlier credentials.
        controller.activateWithCredentials(merchantId, merchantPassword, context, gratuitySupported);
    }

    public void setTransactionListener(PinPadTransactionListener listener) {
        mTransactionListener = listener;
    }

    public void setOperationListener(PinPadOperationListener listener) {
        mOperationListener = listener;
    }

    public void close() {
        getDeviceController().deactivate();
    }

    public boolean isOperationSupported(PaymentDeviceController.DeviceOperation operation) {
        return getDeviceController().isOperationSupported(operation);
    }

    /**
     * The sign is dropped, so -12.34 and 12.34 give the same cent count; processTransaction picks
     * sale or refund from the sign of mPaymentAmount instead.
     */
    public int getPaymentAmountInCents(double amount) {
        return (int)Money.roundToCents(Math.abs(amount) * 100);
    }

    public void clearTransactionData() {
        mReceiptData = null;
        mOriginalTransactionInfo = null;
        mPaymentAmount = 0;

        // The controller drops its own receipt data too, so neither side keeps data from the
        // previous transaction.
        getDeviceController().clearTransactionData();
    }

    public void connect() {
        // The flag is reset before the listener check, so a transaction cannot proceed after any
        // connect call until a new INITIALIZED device status arrives.
        mIsReadyForTransaction = false;

        if(mTransactionListener == null) {
            return;
        }

        PaymentDeviceController controller = getDeviceController();
        // Registering this object routes every controller status and result callback through the
        // handlers below.
        controller.setDeviceListener(this);
        controller.setPaymentMethod(getPaymentMethod());
        controller.connect();
    }

    public void disconnect() {
        mIsReadyForTransaction = false;
        mIsTransactionInProgress = false;

        clearTransactionData();

        setTransactionListener(null);
        setOperationListener(null);
        setContext(null);

        PaymentDeviceController controller = getDeviceController();
        // The listener is removed before the controller disconnects, so status changes it reports
        // while disconnecting do not reach this object.
        controller.setDeviceListener(null);
        controller.disconnect();
    }

    public void deauthorize(Callback<Object> callback) {
        getDeviceController().deauthorize(callback);
    }

    public void beginTransactionWithAmount(double paymentAmount) {
        // A second call while a transaction runs is dropped silently, without any listener
        // callback.
        if (mIsTransactionInProgress) {
            return;
        }

        // Clearing first drops any earlier original transaction, so a new sale is not treated as a
        // void or a linked refund.
        clearTransactionData();
        mIsTransactionInProgress = true;
        mPaymentAmount = paymentAmount;

        // If the device is not ready yet, this returns without effect and runs again when
        // onDeviceStatusChanged receives INITIALIZED.
        processTransaction();
    }

    /**
     * Void the specified transaction.
     * @param transactionInfo TransactionInfo instance to void.
     * @param amount Transaction amount.
     */
    public void voidTransaction(TransactionInfo transactionInfo, double amount) {
        if (mIsTransactionInProgress) {
            return;
        }

        // A zero amount voids the full approved amount; for example, amount 0 with mApprovedAmount
        // 25.00 voids 2500 cents.
        transactionInfo.isVoid = true;
        returnTransactionById(transactionInfo, amount == 0 ? transactionInfo.mApprovedAmount : amount);
    }

    /**
     * Return a specified amount for a previous transaction.
     * @param transactionInfo TransactionInfo instance to return.
     * @param amount Transaction amount.
     */
    public void returnTransactionById(TransactionInfo transactionInfo, double amount) {
        if (mIsTransactionInProgress) {
            return;
        }

        clearTransactionData();
        mIsTransactionInProgress = true;
        // Kept so that processTransaction can pass the original transaction id and
        // onTransactionCompleted can fill in missing card data.
        mOriginalTransactionInfo = transactionInfo;
        mPaymentAmount = amount;

        processTransaction();
    }

    /**
     * This is reached both from begin/return and from the INITIALIZED callback, and it only
     * proceeds once both flags are true. A zero amount reports an error and clears
     * mIsTransactionInProgress, so a later begin call can start a new transaction.
     */
    protected void processTransaction() {
        if(mTransactionListener == null) {
            return;
        }

        if (mIsTransactionInProgress && mIsReadyForTransaction) {
            if (mPaymentAmount == 0) {
                mIsTransactionInProgress = false;
                mTransactionListener.onPinPadError(LocalizationManager.getString(R.string.payment_amount_cannot_be_negative));
                return;
            }

            // The payment context is pushed just before each start, so the controller sees the
            // value from the latest setPaymentContext call.
            getDeviceController().setPaymentContext(mPaymentContext);

            int cents = getPaymentAmountInCents(mPaymentAmount);

            // A void is checked before the amount's sign and skips onPinPadReady; for example,
            // voiding 25.00 calls beginVoidWithAmount(2500, originalId).
            if (mOriginalTransactionInfo != null && mOriginalTransactionInfo.isVoid) {
                getDeviceController().beginVoidWithAmount(cents, mOriginalTransactionInfo.mTransactionId);
            } else {
                mTransactionListener.onPinPadReady();

                // A positive amount is a sale, and a negative one is a refund linked to the
                // original id, or unlinked with a null id when there is no original; for example,
                // -10.00 gives beginRefundWithAmount(1000, id).
                if (mPaymentAmount > 0) {
                    getDeviceController().beginSaleWithAmount(cents);
                } else {
                    String transactionId = (mOriginalTransactionInfo != null) ? mOriginalTransactionInfo.mTransactionId : null;
                    getDeviceController().beginRefundWithAmount(cents, transactionId);
                }
            }
        }
    }

    public void cancelTransaction() {
        getDeviceController().cancelTransaction();
    }

    public void performOperation(PaymentDeviceController.DeviceOperation operation, Object operationData) {
        // The listener is re-registered so that operation results come back here even if connect
        // was never called or disconnect cleared it.
        getDeviceController().setDeviceListener(this);
        getDeviceController().performOperation(operation, operationData);
    }

    public void confirmSignature(String signatureImagePath) {
        // This passes the receipt data stored by the last signature request, which is null if none
        // arrived since the last clear.
        getDeviceController().acceptSignature(signatureImagePath, mReceiptData);
    }

    @Override
    public void onAccountStatusChanged(PaymentDeviceController.AccountStatus status, String message) {
        if(mTransactionListener == null) {
            return;
        }

        // An account error is reported, but the in-progress and ready flags stay unchanged.
        if (status == PaymentDeviceController.AccountStatus.ERROR) {
            mTransactionListener.onPinPadError(message);
            return;
        }

        if (!TextUtils.isEmpty(message)) {
            mTransactionListener.onPinPadMessageReceived(message, false);
        }

        if (status == PaymentDeviceController.AccountStatus.INITIALIZED) {
            // An initialized account triggers the device connection; transactions still wait for
            // the device-level INITIALIZED status.
            getDeviceController().connect();
        }
    }

    @Override
    public void onDeviceStatusChanged(PaymentDeviceController.DeviceStatus status, String message) {
        if(mTransactionListener == null) {
            return;
        }

        if (status == PaymentDeviceController.DeviceStatus.ERROR) {
            mTransactionListener.onPinPadError(message);
            return;
        }

        // A disconnect is reported twice, as a disconnect and as an error carrying the same
        // message.
        if (status == PaymentDeviceController.DeviceStatus.DISCONNECTED) {
            mTransactionListener.onPinPadDisconnected();
            mTransactionListener.onPinPadError(message);
            return;
        }

        // Alerts are shown flagged as alerts and end handling here; the controller does not store
        // ALERT as its device status.
        if (status == PaymentDeviceController.DeviceStatus.ALERT) {
            if (!TextUtils.isEmpty(message)) {
                mTransactionListener.onPinPadMessageReceived(message, true);
            }
            return;
        }

        if (!TextUtils.isEmpty(message)) {
            mTransactionListener.onPinPadMessageReceived(message, false);
        }

        if (status == PaymentDeviceController.DeviceStatus.CONNECTING) {
            // Do nothing...
        }

        if (status == PaymentDeviceController.DeviceStatus.CONNECTED) {
            mTransactionListener.onPinPadConnected();
        }

        if (status == PaymentDeviceController.DeviceStatus.INITIALIZED) {
            mIsReadyForTransaction = true;
            processTransaction();
        }
    }

    @Override
    public void onOperationCompleted(boolean success, String message, Object operationData) {
        if (mOperationListener != null) {
            mOperationListener.onPinPadOperationCompleted(success, message, operationData);
        }
    }

    @Override
    public void onTransactionCompleted(TransactionInfo transactionInfo, String message) {
        // With no transaction info, an error is reported and the in-progress flag is cleared so
        // later begin calls are accepted.
        if(transactionInfo == null) {
            mIsTransactionInProgress = false;
            if(mTransactionListener != null) {
                if(message == null) {
                    message = "No transaction info received after transaction completed.";
                }

                mTransactionListener.onPinPadError(message);
            }

            return;
        }

        if(mTransactionListener != null) {
            // For returns and voids, the masked PAN and card type fall back to the original's when
            // the new values are empty, and the PAN counts as empty when its numeric string is
            // empty.
            if (mOriginalTransactionInfo != null) {
                // A return transaction was executed. Copy some data
                // from the original transaction to the new transaction.
                if (TextUtils.isEmpty(LocalizationManager.getNumericString(transactionInfo.mMaskedPan))) {
                    transactionInfo.mMaskedPan = mOriginalTransactionInfo.mMaskedPan;
                }
                if (TextUtils.isEmpty(transactionInfo.mCardType)) {
                    transactionInfo.mCardType = mOriginalTransactionInfo.mCardType;
                }
            }

            if (transactionInfo.mIsSuccessful) {
                mTransactionListener.onPinPadTransactionCompleted(transactionInfo);
            } else {
                // A null message falls back to the transaction's own result message.
                if(message == null) {
                    message = transactionInfo.mResultMessage;
                }

                mTransactionListener.onPinPadError(message);
            }
        }

        // The flag is cleared even when no listener is set, so later begin calls are accepted.
        mIsTransactionInProgress = false;
    }

    @Override
    public void onTransactionSignatureRequested(TransactionReceiptData receiptData, boolean signatureRequired) {
        // Receipt data is stored even when no signature is required, so confirmSignature always
        // uses the latest data.
        mReceiptData = receiptData;

        if (signatureRequired) {
            if(mTransactionListener != null) {
                mTransactionListener.onPinPadSignatureRequested();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getDeviceController().onActivityResult(requestCode, resultCode, data);
    }

    public boolean canPrintReceipts() {
        return false;
    }

    /**
     * Does nothing in this class.
     */
    public void finishPaymentByReceiptData(DBPayment.PaymentInProgressInfo inProgressInfo, String transactionStatus) {
        // Override in child classes
    }

    /**
     * Called from the constructor and from almost every method here.
     */
    protected abstract PaymentDeviceController getDeviceController();

    public interface PinPadOperationListener {
        void onPinPadOperationCompleted(boolean success, String message, Object operationData);
    }

    public interface PinPadTransactionListener {
        void onPinPadReady();
        void onPinPadSignatureRequested();
        void onPinPadTransactionCompleted(TransactionInfo transactionInfo);
        void onPinPadConnected();
        void onPinPadDisconnected();
        void onPinPadMessageReceived(String message, boolean isAlert);
        void onPinPadError(String message);
    }
}
