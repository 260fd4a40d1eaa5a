/*
 * Builds the text of a payment receipt from a transaction-details JSON object.
 * setEMoneyTransactionDetails copies JSON fields into the inherited receipt fields and three local
 * ones, reformats the timestamp and derives the verification method and signature flags.
 * prepareReceiptText then turns those fields into newline-separated lines, with a few lines that
 * differ between screen and print. The details must be set before the text is prepared, because
 * prepareReceiptText calls equals on the transaction type and entry mode.
 */
package com.velmeren.Devices.ETS;

import android.text.TextUtils;

import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EMoneyReceiptData extends TransactionReceiptData {
    private static final String ETS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final SimpleDateFormat sParseDateFormat = new SimpleDateFormat(ETS_DATE_FORMAT, Locale.US);
    static {
        // The Z in the pattern is matched as a literal character, not read as a zone, so the
        // parser's zone must be UTC for the parsed instant to be right.
        sParseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The application response code and issuer application data appear only as EMV lines on the
     * receipt.
     */
    protected String mARC;
    protected String mIAD;
    /**
     * The unmodified verification-method text is kept for the printed CVM line, while mCVM holds
     * the value derived from it.
     */
    protected String mRawCVM;

    public EMoneyReceiptData() {
        super(null, null);
    }

    public void setEMoneyTransactionDetails(JSONObject transactionDetails) {
        // A null object leaves every field as it was.
        if (transactionDetails == null) {
            return;
        }
        mTransactionType = transactionDetails.optString("transaction_type");
        mTransactionStatus = transactionDetails.optString("message");
        mTransactionReference = transactionDetails.optString("transaction_id");
        // A missing created_on gives an empty string, which fails to parse, stays empty, and later
        // causes the timestamp line to be left out.
        mTransactionTimestamp = formatTransactionTimestamp(transactionDetails.optString("created_on", ""));
        mAuthorizationCode = transactionDetails.optString("transaction_approval_code");
        mMaskedCardNumber = transactionDetails.optString("instrument_last_four");
        mCardType = transactionDetails.optString("instrument_type");
        // optDouble yields NaN when the amount is missing or not numeric.
        mApprovedAmount = transactionDetails.optDouble("amount");
        mPOSEntryMode = transactionDetails.optString("instrument_entry_type_description", "");
        mApplicationId = transactionDetails.optString("application_identifier");
        mTVR = transactionDetails.optString("instrument_verification_results");
        mIAD = transactionDetails.optString("application_issuer_data");
        mTSI = transactionDetails.optString("transaction_status_indicator");
        mARC = transactionDetails.optString("application_response_code");
        mRawCVM = transactionDetails.optString("instrument_verification_method", "");
        // Any CVM text without "PIN", including an empty one, maps to Signature, so such a
        // transaction is flagged as needing a signature.
        mCVM = getCardVerificationMethod(mRawCVM);
        mIsSignatureRequired = mCVM == ICCardVerificationMethod.Signature;
        String signatureData = transactionDetails.optString("customer_signature", "");
        // A signature counts as present only when the data is non-empty and does not end in
        // "00000000"; data ending in those eight characters is treated as no signature.
        mIsSignaturePresent = !TextUtils.isEmpty(signatureData) && !signatureData.endsWith("00000000");
    }

    /**
     * Parses the UTC timestamp and reformats it with the inherited display format; on a parse
     * failure the input string is returned unchanged.
     */
    private String formatTransactionTimestamp(String sourceTimestamp) {
        String result = sourceTimestamp;
        try {
            Date transactionDate = sParseDateFormat.parse(sourceTimestamp);
            result = sDisplayDateFormat.format(transactionDate);
        } catch (ParseException ignored) {}

        return result;
    }

    private ICCardVerificationMethod getCardVerificationMethod(String rawCVM) {
        // This is a substring test, so both "PIN" and "ONLINE PIN" give Pin.
        if (rawCVM.contains("PIN")) {
            return ICCardVerificationMethod.Pin;
        }
        return ICCardVerificationMethod.Signature;
    }

    @Override
    protected String prepareReceiptText(boolean forPrint) {
        StringBuilder result = new StringBuilder();
        // The EMV lines (AID, TVR, IAD, TSI, ARC) are left out for refunds and keyed entries.
        final boolean needEMV = !mTransactionType.equals("REFUND") && !mPOSEntryMode.equals("KEY_ENTRY");

        // Each optional line is skipped when empty or equal to the text "null", which optString
        // returns for a JSON null value.
        if (!TextUtils.isEmpty(mTransactionType) && !mTransactionType.equals("null")) {
            result.append(mTransactionType + '\n');
        }
        if (!TextUtils.isEmpty(mCardType) && !mCardType.equals("null")) {
            result.append(mCardType + '\n');
        }
        if (!TextUtils.isEmpty(mMaskedCardNumber) && !mMaskedCardNumber.equals("null")) {
            String maskedPan = formattedMaskedPan(mMaskedCardNumber);
            // The number is formatted and then masked by the inherited helpers, after which any
            // lowercase x mask characters become asterisks.
            maskedPan = factaCompliantMaskedCardNumber(maskedPan);
            maskedPan = maskedPan.replace("x", "*");
            result.append("Card: " + maskedPan + '\n');
        }
        if (!TextUtils.isEmpty(mPOSEntryMode) && !mPOSEntryMode.equals("null")) {
            result.append("Entry method: " + mPOSEntryMode + '\n');
        }
        if (needEMV && !TextUtils.isEmpty(mApplicationId) && !mApplicationId.equals("null")) {
            result.append("AID: " + mApplicationId + '\n');
        }
        if (needEMV && !TextUtils.isEmpty(mTVR) && !mTVR.equals("null")) {
            result.append("TVR: " + mTVR + '\n');
        }
        if (needEMV && !TextUtils.isEmpty(mIAD) && !mIAD.equals("null")) {
            result.append("IAD: " + mIAD + '\n');
        }
        if (needEMV && !TextUtils.isEmpty(mTSI) && !mTSI.equals("null")) {
            result.append("TSI: " + mTSI + '\n');
        }
        if (needEMV && !TextUtils.isEmpty(mARC) && !mARC.equals("null")) {
            result.append("ARC: " + mARC + '\n');
        }
        // The amount line is always written, even when the amount was missing.
        result.append("Amount: " + mCurrencySymbol + " " + Money.formatDecimal(mApprovedAmount) + '\n');

        // The raw CVM text appears only on the printed receipt.
        if (forPrint && !TextUtils.isEmpty(mRawCVM) && !mRawCVM.equals("null")) {
            result.append("CVM: " + mRawCVM + '\n');
        }
        if (!TextUtils.isEmpty(mTransactionStatus) && !mTransactionStatus.equals("null")) {
            result.append('\n' + mTransactionStatus + '\n');
        }
        // The line appears when a signature was required or captured; a required but absent
        // signature prints SIGNATURE NOT CAPTURED.
        if (mIsSignatureRequired || mIsSignaturePresent) {
            result.append((mIsSignaturePresent ? "SIGNATURE CAPTURED ELECTRONICALLY" : "SIGNATURE NOT CAPTURED") + '\n');
        }
        if (!TextUtils.isEmpty(mTransactionReference) && !mTransactionReference.equals("null")) {
            String refDisplay = mTransactionReference;
            // On screen a reference longer than 16 characters is cut, so a 20-character reference
            // shows its first 16 on screen and all 20 in print.
            if (refDisplay.length() > 16 && !forPrint) {
                refDisplay = refDisplay.substring(0, 16);
            }
            result.append("Ref: " + refDisplay + '\n');
        }
        if (!TextUtils.isEmpty(mTransactionTimestamp) && !mTransactionTimestamp.equals("null")) {
            result.append(mTransactionTimestamp + '\n');
        }
        return result.toString();
    }
}
