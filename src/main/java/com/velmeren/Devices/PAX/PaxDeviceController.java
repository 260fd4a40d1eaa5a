/*
 * Implements the payment-device controller for PAX terminals on top of one reused ICPosLink. Every
 * request first refreshes the link's communication settings from the current connection type and
 * the stored timeout. It then fills either a manage request (INIT, for connect and the device
 * check) or a payment request (sale, return, void) and runs it on a background thread. Results are
 * posted back to the main thread, where they become device status changes, operation results or a
 * completed transaction for the listener. The connection type is chosen once, cached statically,
 * and cleared with resetConnectionTypeCache.
 */
package com.velmeren.Devices.PAX;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.ProcessTransResult;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Drives a PAX terminal through POSLink: over the network (LAN), Bluetooth or USB for a standalone
 * pin pad, or inside the PAX SmartPOS terminal the app runs on (Integrated).
 */
public class PaxDeviceController extends PaymentDeviceController {
    /**
     * Eagerly created single instance, so every caller shares the same ICPosLink.
     */
    private static final PaxDeviceController sInstance = new PaxDeviceController();

    private static final String CONNECTION_TYPE_KEY = "PAX_CONNECTION_TYPE_KEY";
    private static final String LINE_ITEMS_DISPLAY_KEY = "POLE_DISPLAY_KEY";
    /**
     * Port used for LAN when no PAX pin pad port is stored.
     */
    private static final int DEFAULT_PORT = 10009;

    /**
     * Static cache that is read and written only in the synchronized static methods below.
     */
    private static ConnectionType sConnectionType;

    /**
     * Handler on the main looper, which process uses to run results on the UI thread.
     */
    private final Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused for every request. Each request overwrites its request fields and comm settings.
     */
    private ICPosLink mPosLink;

    public enum ConnectionType {
        LAN("LAN", CommSetting.TCP, true),
        Bluetooth("Bluetooth", CommSetting.BT, true),
        USB("USB", CommSetting.USB, true),
        /**
         * The only type that is not standalone. It uses the AIDL channel of the terminal the app
         * runs on.
         */
        Integrated("Integrated", CommSetting.AIDL, false);

        private final String mTitle;
        private final String mCommType;
        private final boolean mIsStandalone;

        ConnectionType(String title, String commType, boolean isStandalone) {
            mTitle = title;
            mCommType = commType;
            mIsStandalone = isStandalone;
        }

        public boolean isStandaloneType() {
            return mIsStandalone;
        }

        String getCommType() {
            return mCommType;
        }

        /**
         * A SmartPOS terminal also offers its own built-in terminal.
         */
        public static List<ConnectionType> getAllAvailable() {
            // Copied into an ArrayList because Arrays.asList is fixed-size and Integrated may need
            // to be inserted.
            List<ConnectionType> types = new ArrayList<>(Arrays.asList(LAN, Bluetooth, USB));
            if (ICDevice.isPaxSmartPosTerminal()) {
                // Placed at index 0 so the built-in terminal is listed first.
                types.add(0, Integrated);
            }
            return types;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    public static PaxDeviceController getInstance() {
        return sInstance;
    }

    /**
     * The saved connection type; without one, the built-in terminal of a SmartPOS terminal, a PAX
     * pin pad on USB when one is plugged in, else the network.
     */
    public static synchronized ConnectionType getConnectionType() {
        if (sConnectionType == null) {
            String saved = Settings.getString(CONNECTION_TYPE_KEY);
            if (!TextUtils.isEmpty(saved)) {
                // valueOf throws IllegalArgumentException for a saved name that matches no
                // constant, so the constant names must stay as they are.
                sConnectionType = ConnectionType.valueOf(saved);
            } else if (ICDevice.isPaxSmartPosTerminal()) {
                sConnectionType = ConnectionType.Integrated;
            } else {
                UsbService usbService = UsbService.getCurrentService();
                boolean usbPinPadFound = usbService != null
                        && usbService.findSerialPortDevice(PaxPaymentDevice.PAX_VID, PaxPaymentDevice.PAX_S300_PID) != null;
                sConnectionType = usbPinPadFound ? ConnectionType.USB : ConnectionType.LAN;
            }
        }
        return sConnectionType;
    }

    public static synchronized void setConnectionType(ConnectionType connectionType) {
        // Persists the enum name, which getConnectionType reads back with valueOf.
        Settings.putString(CONNECTION_TYPE_KEY, connectionType.name());
        sConnectionType = connectionType;
    }

    public static synchronized void resetConnectionTypeCache() {
        // The next getConnectionType call reloads from settings, or picks a default again when
        // nothing is saved.
        sConnectionType = null;
    }

    public static void setLineItemsDisplayEnabled(boolean enabled) {
        Settings.putBool(LINE_ITEMS_DISPLAY_KEY, enabled);
    }

    /**
     * Any result code other than the success codes of POSLink and of the built-in terminal.
     */
    public static boolean isErrorResultCode(String resultCode) {
        // Example: null equals neither code, so a missing response counts as an error.
        return !ICPosLink.SUCCESS_RESULT_CODE.equals(resultCode) && !ICPosLink.AIDL_SUCCESS_RESULT_CODE.equals(resultCode);
    }

    private CommSetting createCommSetting() {
        ConnectionType connectionType = getConnectionType();
        CommSetting commSetting = new CommSetting();
        commSetting.setType(connectionType.getCommType());
        // Example: a stored timeout of 60 is passed as the string "60000".
        commSetting.setTimeOut(String.valueOf(Settings.getInt(PIN_PAD_TIMEOUT, DEFAULT_PIN_PAD_TIMEOUT) * 1000));
        // Only LAN needs an address and port, and only Bluetooth needs a MAC address. USB and
        // Integrated use the type alone.
        if (connectionType == ConnectionType.LAN) {
            commSetting.setDestIP(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
            commSetting.setDestPort(String.valueOf(Settings.getInt("PAX_PINPAD_PORT_KEY", DEFAULT_PORT)));
        } else if (connectionType == ConnectionType.Bluetooth) {
            commSetting.setMacAddr(Settings.getString("BT_DEVICE_MAC_ADDRESS_KEY"));
        }
        return commSetting;
    }

    private synchronized ICPosLink getPosLink() {
        if (mPosLink == null) {
            mPosLink = new ICPosLink(getApplicationContext());
        }
        // Settings are applied on every call, so a changed connection type or address takes effect
        // on the next request without recreating the link.
        mPosLink.SetCommSetting(createCommSetting());
        // Clears the flag left by an earlier cancel, so cancelTransaction can send a cancel for
        // this request.
        mPosLink.setCancelRequestSent(false);
        return mPosLink;
    }

    /**
     * Initializes the terminal (INIT); the device is ready when it answers.
     */
    @Override
    public void connect() {
        final ICPosLink posLink = getInitPosLink();
        process(posLink, new Runnable() {
            @Override
            public void run() {
                // A null ManageResponse gives a null code, which isErrorResultCode treats as an
                // error.
                String resultCode = posLink.ManageResponse != null ? posLink.ManageResponse.ResultCode : null;
                if (isErrorResultCode(resultCode)) {
                    setDeviceStatus(DeviceStatus.ERROR, formattedErrorMessage(
                            posLink.ManageResponse != null ? posLink.ManageResponse.ResultTxt : null, resultCode));
                    return;
                }
                // The one INIT answer reports two statuses in a row: CONNECTED, then INITIALIZED.
                setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
                setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
            }
        });
    }

    private ICPosLink getInitPosLink() {
        ICPosLink posLink = getPosLink();
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType(ICPosLink.INIT);
        posLink.ManageRequest = request;
        // Clears any payment request left on the shared link by an earlier sale, so only the INIT
        // request is set.
        posLink.PaymentRequest = null;
        return posLink;
    }

    @Override
    public boolean isOperationSupported(DeviceOperation operation) {
        // Only the device check is handled here. performOperation sends every other operation to
        // the parent.
        return operation == DeviceOperation.DEVICE_CHECK;
    }

    /**
     * The device check (the settings page's Test connection) initializes the terminal, as connect
     * does, and reports whether it answered.
     */
    @Override
    public void performOperation(DeviceOperation operation, Object operationData) {
        // Without a listener there is nobody to report the result to, so the parent's handling is
        // used instead.
        if (operation != DeviceOperation.DEVICE_CHECK || mDeviceListener == null) {
            super.performOperation(operation, operationData);
            return;
        }
        final ICPosLink posLink = getInitPosLink();
        process(posLink, new Runnable() {
            @Override
            public void run() {
                String resultCode = posLink.ManageResponse != null ? posLink.ManageResponse.ResultCode : null;
                boolean answered = !isErrorResultCode(resultCode);
                onOperationCompleted(answered, answered ? null : formattedErrorMessage(
                        posLink.ManageResponse != null ? posLink.ManageResponse.ResultTxt : null, resultCode));
            }
        }, true);
    }

    private void onOperationCompleted(boolean success, String message) {
        if (mDeviceListener != null) {
            // The third argument is null in every call made from this class.
            mDeviceListener.onOperationCompleted(success, message, null);
        }
    }

    @Override
    public void disconnect() {
        // Disconnecting only cancels a pending transaction. The link object is kept for reuse.
        cancelTransaction();
    }

    @Override
    public void cancelTransaction() {
        ICPosLink posLink = mPosLink;
        // The flag stops a second CancelTrans for the same request. getPosLink resets it for the
        // next one.
        if (posLink != null && !posLink.isCancelRequestSent()) {
            posLink.setCancelRequestSent(true);
            posLink.CancelTrans();
        }
    }

    @Override
    public void beginSaleWithAmount(int cents) {
        beginPayment(ICPosLink.SALE, TransactionReceiptData.ICTransactionType.Sale, cents, null);
    }

    @Override
    public void beginRefundWithAmount(int cents, String transactionId) {
        beginPayment(ICPosLink.RETURN, TransactionReceiptData.ICTransactionType.Refund, cents, transactionId);
    }

    @Override
    public void beginVoidWithAmount(int cents, String transactionId) {
        beginPayment(ICPosLink.VOID, TransactionReceiptData.ICTransactionType.Void, cents, transactionId);
    }

    private void beginPayment(String transType, TransactionReceiptData.ICTransactionType receiptType, int cents, String originalTransactionId) {
        final ICPosLink posLink = getPosLink();
        PaymentRequest request = new PaymentRequest();
        CardType cardType = getCardTypeForCurrentRequest();
        // When no card type is set for the request, the credit tender is used.
        request.TenderType = request.ParseTenderType(cardType != null ? cardType.getCode() : CardType.Credit.getCode());
        request.TransType = request.ParseTransType(transType);
        // The amount is sent in cents as text, for example "1250" for 12.50.
        request.Amount = String.valueOf(cents);
        String transactionId = Settings.getString(DBOrder.CURRENT_TRANSACTION_ID);
        // The current order's transaction id becomes the ECR reference. Without one, the current
        // time in milliseconds is used.
        request.ECRRefNum = !TextUtils.isEmpty(transactionId) ? transactionId : String.valueOf(System.currentTimeMillis());
        if (originalTransactionId != null) {
            // Only refunds and voids pass an original reference. A sale leaves OrigRefNum unset.
            request.OrigRefNum = originalTransactionId;
        }
        posLink.PaymentRequest = request;
        // Clears the manage request so the shared link carries only this payment.
        posLink.ManageRequest = null;

        final PaxReceiptData receiptData = new PaxReceiptData(Settings.getString("SERIAL_NUMBER_KEY"), null);
        receiptData.setTransactionType(receiptType);
        // Kept in mReceiptData and filled with the terminal's response once it answers.
        mReceiptData = receiptData;

        log("PAX", String.format(Locale.US, "%s of %d cents", transType, cents));
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing));
        process(posLink, new Runnable() {
            @Override
            public void run() {
                // Called before the null check, so the receipt data also records a missing
                // response.
                receiptData.setPaxTransactionDetails(posLink.PaymentResponse);
                if (posLink.PaymentResponse == null) {
                    setDeviceStatus(DeviceStatus.ERROR, getLocalizedString(R.string.no_response_from_terminal));
                    return;
                }
                TransactionInfo transactionInfo = receiptData.getTransactionInfo();
                // A message is built only on failure. A successful transaction passes null.
                String message = transactionInfo.mIsSuccessful ? null
                        : formattedErrorMessage(posLink.PaymentResponse.ResultTxt, posLink.PaymentResponse.ResultCode);
                if (mDeviceListener != null) {
                    mDeviceListener.onTransactionCompleted(transactionInfo, message);
                }
            }
        });
    }

    private void process(final ICPosLink posLink, final Runnable onAnswer) {
        process(posLink, onAnswer, false);
    }

    /**
     * Runs the request on a background thread; a failed exchange with the terminal gives an
     * ERROR status (or, for an operation, its failure), an answer runs onAnswer on the main thread.
     */
    private void process(final ICPosLink posLink, final Runnable onAnswer, final boolean isOperation) {
        // A new thread per request, because ProcessTrans blocks until the exchange with the
        // terminal ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ProcessTransResult result = posLink.ProcessTrans();
                mMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        log("PAX", String.format("Result: %s %s", result.Code, result.Msg));
                        // Anything other than OK means there was no usable exchange, so onAnswer
                        // is skipped and the response fields are not read.
                        if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                            String message = formattedErrorMessage(result.Msg, (String) null);
                            if (isOperation) {
                                onOperationCompleted(false, message);
                            } else {
                                setDeviceStatus(DeviceStatus.ERROR, message);
                            }
                            return;
                        }
                        // Runs on the main thread, so onAnswer can set statuses and call the
                        // listener directly.
                        onAnswer.run();
                    }
                });
            }
        }, "PAX POSLink").start();
    }
}
