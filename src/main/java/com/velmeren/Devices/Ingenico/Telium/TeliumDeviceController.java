/*
 * Drives a Telium payment terminal for sales, refunds, voids, device checks and batch closes. Each
 * call becomes a TeliumProtocol request that is handed to the shared TeliumSocketClient, and the
 * reply comes back on a Callback. Transaction replies are copied into a lazily created
 * TeliumReceiptData, turned into a TransactionInfo and passed to mDeviceListener, while operation
 * results go to onOperationCompleted. Progress and errors are reported through setDeviceStatus.
 * The listener must be set before a request is started, because nothing is sent without one.
 */
package com.velmeren.Devices.Ingenico.Telium;

import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Locale;

public class TeliumDeviceController extends PaymentDeviceController {

    /**
     * Created eagerly, so getInstance returns this one controller, and the receipt data it keeps
     * is shared across transactions.
     */
    private static final TeliumDeviceController sInstance = new TeliumDeviceController();

    /**
     * Settings keys that TeliumSocketClient reads for the terminal's address and port;
     * DEFAULT_PORT applies when no port is stored.
     */
    public static final String IP_ADDRESS_KEY = "TELIUM_PINPAD_IP_ADDRESS_KEY";
    public static final String PORT_KEY = "TELIUM_PINPAD_PORT_KEY";

    public static final int DEFAULT_PORT = 9999;

    public static TeliumDeviceController getInstance() {
        return sInstance;
    }

    @Override
    public void connect() {
        // Reports connected and then initialized at once without opening a connection, because
        // TeliumSocketClient opens a socket for each request.
        setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
        setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void beginSaleWithAmount(int amountInCents) {
        log("----------------------------------");
        log(String.format(Locale.US, "New sale with cents: %d",amountInCents ));
        log("----------------------------------");

        // Set before sending so that the receipt filled in from the response carries the sale
        // type.
        getReceiptData().setTransactionType(TransactionReceiptData.ICTransactionType.Sale);

        // The amount is sent as a decimal string of cents, so 1250 cents goes out as "1250".
        TeliumProtocol.TeliumRequestMessage requestMessage =
                new TeliumProtocol.TeliumRequestMessage(TeliumProtocol.TransactionType.Sale);

        // Tag 001: amount, tag 002: transaction type
        requestMessage.putDataField(new TeliumProtocol.DataField(String.valueOf(amountInCents), TeliumProtocol.TAG_001_ECR_TRANSACTION_AMOUNT));
        requestMessage.putDataField(new TeliumProtocol.DataField("0", TeliumProtocol.TAG_002_ECR_TENDER_TYPE));

        sendRequest(requestMessage);
    }

    @Override
    public void beginRefundWithAmount(int amountInCents, String transactionId) {
        log("----------------------------------");
        log(String.format(Locale.US, "New refund with cents: %d", amountInCents));
        log("----------------------------------");

        // A refund sends the same two fields as a sale; only the request type and the receipt type
        // differ.
        getReceiptData().setTransactionType(TransactionReceiptData.ICTransactionType.Refund);

        TeliumProtocol.TeliumRequestMessage requestMessage =
                new TeliumProtocol.TeliumRequestMessage(TeliumProtocol.TransactionType.Refund);

        requestMessage.putDataField(new TeliumProtocol.DataField(String.valueOf(amountInCents), TeliumProtocol.TAG_001_ECR_TRANSACTION_AMOUNT));
        requestMessage.putDataField(new TeliumProtocol.DataField("0", TeliumProtocol.TAG_002_ECR_TENDER_TYPE));

        sendRequest(requestMessage);
    }

    @Override
    public void beginVoidWithAmount(int amountInCents, String paymentId) {
        log("----------------------------------");
        log(String.format(Locale.US, "New void with cents: %d", amountInCents));
        log("----------------------------------");

        getReceiptData().setTransactionType(TransactionReceiptData.ICTransactionType.Void);

        // A void names the earlier payment by paymentId in the reference tag and sends no amount
        // field.
        TeliumProtocol.TeliumRequestMessage requestMessage =
                new TeliumProtocol.TeliumRequestMessage(TeliumProtocol.TransactionType.Void);

        // Tag 400: transaction id
        requestMessage.putDataField(new TeliumProtocol.DataField(paymentId, TeliumProtocol.TRANSACTION_REFERENCE_TAG));

        sendRequest(requestMessage);
    }

    /**
     * Logs the request, then sends it on a background channel, and the callback turns the outcome
     * into a listener call or a device status. With no listener set, the request is logged but
     * never sent.
     */
    private void sendRequest(final TeliumProtocol.TeliumRequestMessage requestMessage) {
        log(String.format("Request: %s", requestMessage.toAsciiString()));

        if (mDeviceListener == null) {
            return;
        }

        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object data) {
                // A success with no payload is treated as no response from the terminal and shows
                // up as an error status.
                if (data == null) {
                    setDeviceStatus(DeviceStatus.ERROR, LocalizationManager.getString(R.string.no_response_from_terminal));
                    return;
                }

                TeliumProtocol.TeliumResponseMessage responseMessage =
                        (TeliumProtocol.TeliumResponseMessage)data;

                log(String.format("Response: %s", responseMessage.toAsciiString()));

                // Updates the shared receipt data first, so the TransactionInfo handed to the
                // listener reflects this response.
                TransactionInfo transactionInfo = transactionInfoFromPaymentResponse(responseMessage);
                if (mDeviceListener != null) {
                    mDeviceListener.onTransactionCompleted(transactionInfo, null);
                }
            }

            @Override
            public void onError(Exception e) {
                String errorMessage = e.getMessage();
                log(String.format("Request failed: %s", errorMessage));
                setDeviceStatus(DeviceStatus.ERROR, errorMessage);
            }

            @Override
            public void onProgress(Object arg) {
                // Progress payloads are strings, such as the seconds-left countdown from the
                // socket client, and they arrive on the channel thread rather than the main
                // thread.
                String progressInfo =  (String) arg;
                log(String.format("Progress: %s", progressInfo));
                setDeviceStatus(DeviceStatus.PROGRESS, progressInfo);
            }
        };

        TeliumSocketClient.getInstance().sendRequest(requestMessage, callback);
    }

    @Override
    public boolean isOperationSupported(DeviceOperation operation) {
        // These two operations are the only ones that performOperation maps to a request; any
        // other is rejected there.
        return operation == DeviceOperation.DEVICE_CHECK
                || operation == DeviceOperation.BATCH_CLOSE;
    }

    @Override
    public void performOperation(final DeviceOperation operation, Object context) {
        if (mDeviceListener == null) {
            return;
        }

        if (!isOperationSupported(operation)) {
            mDeviceListener.onOperationCompleted(false, getLocalizedString(R.string.pinpad_operation_not_supported), null);
            return;
        }

        Callback messageCallback = new Callback() {
            @Override
            public void onSuccess(Object data) {
                if (mDeviceListener != null) {
                    mDeviceListener.onOperationCompleted(true, null, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (mDeviceListener != null) {
                    mDeviceListener.onOperationCompleted(false, e.getMessage(), null);
                }
            }
        };

        // DEVICE_CHECK asks the terminal for its recent error and BATCH_CLOSE requests a
        // settlement. The reply content is not inspected, so any response counts as success.
        TeliumProtocol.TeliumRequestMessage requestMessage = null;

        if (operation == DeviceOperation.DEVICE_CHECK) {
            requestMessage = new TeliumProtocol.TeliumRequestMessage(TeliumProtocol.TransactionType.RecentError);
        }

        if (operation == DeviceOperation.BATCH_CLOSE) {
            requestMessage = new TeliumProtocol.TeliumRequestMessage(TeliumProtocol.TransactionType.Settlement);
        }

        if (requestMessage != null) {
            TeliumSocketClient.getInstance().sendRequest(requestMessage, messageCallback);
        } else {
            mDeviceListener.onOperationCompleted(false, getLocalizedString(R.string.pinpad_operation_not_supported), null);
        }
    }

    /**
     * Creates the receipt lazily with no start time and no terminal id, and the cast relies on
     * mReceiptData holding a TeliumReceiptData.
     */
    private TeliumReceiptData getReceiptData() {
        if (mReceiptData == null) {
            mReceiptData = new TeliumReceiptData(null, null);
        }
        return (TeliumReceiptData) mReceiptData;
    }

    /**
     * Copies the response into the receipt data, then takes the receipt's TransactionInfo and adds
     * the raw ASCII response and the tip.
     */
    private TransactionInfo transactionInfoFromPaymentResponse(TeliumProtocol.TeliumResponseMessage responseMessage) {
        TeliumReceiptData currentReceiptData = getReceiptData();
        currentReceiptData.setTeliumTransactionDetails(responseMessage);

        TransactionInfo transactionInfo = currentReceiptData.getTransactionInfo();
        transactionInfo.mRawResponse = responseMessage.toAsciiString();
        // The tip arrives in cents: 250 becomes 2.5 before it is rounded to cents.
        transactionInfo.mTipAmount = Money.roundToCents(responseMessage.getTipAmountInCents() / 100.0);

        return transactionInfo;
    }

    /**
     * Writes under the "TLM" tag and drops the line silently when no file logger exists. The
     * method is synchronized so that calls from the main thread and the channel thread are
     * serialized.
     */
    protected static synchronized void log(String message) {
        FileLogger logger = getFileLogger();
        if(logger == null) {
            return;
        }
        logger.log("TLM", message);
    }
}
