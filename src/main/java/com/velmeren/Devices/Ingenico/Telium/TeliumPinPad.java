/*
 * Binds the Telium controller to the generic payment device, and lets a payment be completed by
 * hand from an auth code printed on a receipt.
 */
package com.velmeren.Devices.Ingenico.Telium;

import android.content.Context;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;

public class TeliumPinPad extends PaymentDevice {
    public TeliumPinPad(Context context, String address, String serialNumber, boolean isDefault) throws PaymentDeviceController.ActivationFailedException {
        super(context, address, serialNumber, isDefault);
    }

    @Override
    protected PaymentDeviceController getDeviceController() {
        return TeliumDeviceController.getInstance();
    }

    @Override
    public void finishPaymentByReceiptData(DBPayment.PaymentInProgressInfo paymentInfo, String authCode) {
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.mIsSuccessful = true;
        transactionInfo.mApprovedAmount = paymentInfo.amount;
        transactionInfo.mAuthorizationCode = authCode;
        transactionInfo.isVoid = paymentInfo.isVoid;
        transactionInfo.mRawResponse = String.format("Restored by manually entered auth code (%s) from receipt", authCode);

        mTransactionListener.onPinPadTransactionCompleted(transactionInfo);
    }

    @Override
    public boolean canPrintReceipts() {
        return true;
    }
}
