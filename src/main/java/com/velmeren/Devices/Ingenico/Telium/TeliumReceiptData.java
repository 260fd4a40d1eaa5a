/*
 * Copies a Telium response into the generic receipt fields, reading most of them as tagged data
 * fields.
 */
package com.velmeren.Devices.Ingenico.Telium;

import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;

public class TeliumReceiptData extends TransactionReceiptData {
    public TeliumReceiptData(String startDateTime, String terminalId) {
        super(startDateTime, terminalId);
    }

    /**
     * Status and card type come from the display values of parsed response values, and the other
     * fields take the raw tag values.
     */
    public void setTeliumTransactionDetails(TeliumProtocol.TeliumResponseMessage responseMessage) {
        TeliumProtocol.TransactionStatus transactionStatus = responseMessage.getTransactionStatus();

        mTransactionStatus = transactionStatus.getDisplayValue();
        mTransactionSuccessful = transactionStatus.isSuccessful();
        mAuthorizationCode = responseMessage.dataFieldByTag(TeliumProtocol.TAG_400_AUTHORIZATION_NUM).getValue();
        mTransactionReference = responseMessage.dataFieldByTag(TeliumProtocol.TRANSACTION_REFERENCE_TAG).getValue();
        mMaskedCardNumber = responseMessage.dataFieldByTag(TeliumProtocol.TAG_302_CUSTOMER_ACCOUNT_NUMBER).getValue();
        mCardType = responseMessage.getCustomerCardType().getDisplayValue();
        mCardholderName = responseMessage.dataFieldByTag(TeliumProtocol.TAG_304_CUSTOMER_NAME).getValue();
        // The total amount tag holds integer cents, so "1234" gives 12.34. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        mApprovedAmount = Money.roundToCents(Integer.valueOf(responseMessage.dataFieldByTag(TeliumProtocol.TAG_109_TOTAL_AMOUNT).getValue()) / 100.0);
    }
}
