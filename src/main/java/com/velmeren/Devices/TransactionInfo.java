/*
 * Holds the outcome of one card transaction as public fields, plus private receipt text, receipt
 * data and a signature, and flattens it into a string-keyed map in toHashMap using the key
 * constants. The card type comes from mCardType when it is set, otherwise from the first two
 * digits of mMaskedPan via getCardTypeFromNumber. Receipt data is serialized to JSON with Gson
 * only when asked for, so the map carries a JSON string rather than the object.
 */
package com.velmeren.Devices;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * NOTE: Pay attention to the HashMap<String, Object> toHashMap() method if you make any changes in this model
 */
public class TransactionInfo {

    /**
     * Keys used by toHashMap; anything reading the map depends on these exact strings.
     */
    public static final String TRANSACTION_ID_KEY = "TransactionId";

    public static final String MASKED_PAN_KEY = "MaskedPan";

    public static final String CARD_TYPE_KEY = "CardType";

    public static final String AUTHORIZATION_CODE_KEY = "AuthorizationCode";

    public static final String CUSTOMER_RECEIPT_KEY = "CustomerReceipt";

    public static final String MERCHANT_RECEIPT_KEY = "MerchantReceipt";

    public static final String RECEIPT_DATA_KEY = "ReceiptData";

    public static final String TOKEN_KEY = "Token";

    public static final String EXPDATE_KEY = "ExpDate";

    public static final String RAW_RESPONSE_KEY = "RawResponse";

    public static final String IS_OFFLINE_KEY = "Offline";

    public static final String AMOUNT_KEY = "Amount";

    /**
     * TransactionReceiptData.getTransactionInfo fills these, putting the transaction reference
     * into mTransactionId and the normalized masked number into mMaskedPan.
     */
    public String mTransactionId;
    public String mAuthorizationCode;
    public String mCardType;
    public String mMaskedPan;
    public String mCardHolderName;
    public String mResultMessage;
    public String mRawResponse;
    public String mToken;
    public String mExpDate;

    public double mApprovedAmount = 0d;
    public double mTipAmount = 0d;

    public boolean mIsSuccessful = false;
    public boolean mIsOffline = false;
    public boolean isVoid = false;

    private String mCustomerReceipt;
    private String mMerchantReceipt;
    private TransactionReceiptData mReceiptData;

    private String mSignature;

    public String getCardType() {
        // Falls back only when mCardType is null, so an empty string is returned as it is. The
        // fallback never returns null, so the card type map entry is always a string.
        return mCardType == null ? getCardTypeFromNumber(mMaskedPan) : mCardType;
    }

    public String getCustomerReceipt() {
        if (mCustomerReceipt != null) {
            return mCustomerReceipt;
        }

        return null;
    }

    public void setCustomerReceipt(String receiptHtml) {
        mCustomerReceipt = receiptHtml;
    }

    public String getMerchantReceipt() {
        if (mMerchantReceipt != null) {
            return mMerchantReceipt;
        }

        return null;
    }

    public void setMerchantReceipt(String receiptHtml) {
        mMerchantReceipt = receiptHtml;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public TransactionReceiptData getReceiptData() {
        return mReceiptData;
    }

    public void setReceiptData(TransactionReceiptData receiptData) {
        mReceiptData = receiptData;
    }

    public String getReceiptDataString() {
        if (mReceiptData != null) {
            try {
                return new Gson().toJson(mReceiptData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getCardTypeFromNumber(String cardNumber) {
        // Fewer than two characters cannot be classified, and the result is an empty string, never
        // null.
        if (cardNumber == null || cardNumber.length() < 2) {
            return "";
        }

        int firstDigits;
        try {
            firstDigits = Integer.parseInt(cardNumber.substring(0, 2));
        } catch (NumberFormatException e) {
            // Leading characters are masked, so the card type can't be derived
            return "";
        }

        // The ranges are tested in order on the two-digit prefix. For example, "4111..." parses to
        // 41 and lands in the first branch, and "51..." lands in the second. A prefix outside
        // every listed value, such as 20, falls through to the empty string.
        if (firstDigits >= 40 && firstDigits <= 49) {
            return "Visa";
        } else if (firstDigits >= 50 && firstDigits <= 59) {
            return "MasterCard";
        } else if (firstDigits == 34 || firstDigits == 37) {
            return "Amex";
        } else if (firstDigits == 60 || firstDigits == 62 || firstDigits == 64 || firstDigits == 65) {
            return "Discover";
        } else if (firstDigits == 35) {
            return "JCB";
        } else if (firstDigits == 36 || firstDigits == 38 || firstDigits == 30 || firstDigits == 39) {
            return "DinersClub";
        }

        return "";
    }

    public HashMap<String, Object> toHashMap() {
        // All string fields except the transaction id and raw response are turned from null into
        // an empty string; those two may stay null. The offline flag is stored as a boxed Boolean.
        // The receipt data entry runs the Gson serialization twice, once for the null test and
        // once for the value.
        HashMap<String, Object> mapInfo = new HashMap<>();

        mapInfo.put(TRANSACTION_ID_KEY, mTransactionId);
        mapInfo.put(AUTHORIZATION_CODE_KEY, (null == mAuthorizationCode) ? "" : mAuthorizationCode);
        mapInfo.put(MASKED_PAN_KEY, (null == mMaskedPan) ? "" : mMaskedPan);
        mapInfo.put(CARD_TYPE_KEY, getCardType());
        mapInfo.put(CUSTOMER_RECEIPT_KEY, (null != getCustomerReceipt()) ? getCustomerReceipt() : "");
        mapInfo.put(MERCHANT_RECEIPT_KEY, (null != getMerchantReceipt()) ? getMerchantReceipt() : "");
        mapInfo.put(RECEIPT_DATA_KEY, (null != getReceiptDataString()) ? getReceiptDataString() : "");
        mapInfo.put(TOKEN_KEY, (null == mToken) ? "" : mToken);
        mapInfo.put(EXPDATE_KEY, (null == mExpDate) ? "" : mExpDate);
        mapInfo.put(RAW_RESPONSE_KEY, mRawResponse);
        mapInfo.put(IS_OFFLINE_KEY, mIsOffline);

        return mapInfo;
    }
}
