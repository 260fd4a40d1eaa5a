/*
 * Collects a card transaction's details, renders them as a plain-text receipt and then as HTML,
 * and converts them into a TransactionInfo. prepareReceiptText builds newline-separated lines and
 * inserts the disclaimer and signature tokens. getHtmlReceipt then swaps those tokens for
 * disclaimer text, a signature line or an image tag, and turns newlines into <br/>. setSignature
 * and setCVM keep the signature-required and signature-present flags in step, and the receipt
 * layout reads both. Fields carry Gson @SerializedName keys because TransactionInfo stores this
 * object as JSON.
 */
package com.velmeren.Devices;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionReceiptData {

    public enum ICTransactionType {
        Sale,
        Refund,
        Void
    }

    /**
     * These tokens are written into the plain receipt and replaced by plain substring in
     * getHtmlReceipt. Neither signature token contains the other, so each replacement hits only
     * its own token.
     */
    public static final String MISSING_SIGNATURE_PLACEHOLDER = "SIGNATURE NOT CAPTURED";
    public static final String SIGNATURE_PLACEHOLDER = "SIGNATURE CAPTURED ELECTRONICALLY";
    public static final String SIGNATURE_LINE_SYMBOLS = ".....";
    public static final String DISCLAIMER_PLACEHOLDER = "DISCLAIMER";

    @SerializedName("AppId")
    protected String mApplicationId;

    @SerializedName("AppLabel")
    protected String mApplicationLabel;

    @SerializedName("MaskedPan")
    protected String mMaskedCardNumber;

    @SerializedName("CardType")
    protected String mCardType;

    @SerializedName("AppCrypt")
    protected String mAppCryptogram;

    @SerializedName("AppCryptType")
    protected String mAppCryptogramType;

    @SerializedName("Token")
    protected String mToken;

    @SerializedName("ExpDate")
    protected String mExpDate;

    @SerializedName("TVR")
    protected String mTVR;

    @SerializedName("TSI")
    protected String mTSI;

    @SerializedName("POSEntryMode")
    public String mPOSEntryMode;

    @SerializedName("CardholderName")
    protected String mCardholderName;

    @SerializedName("TerminalId")
    protected String mTerminalId;

    @SerializedName("TransType")
    protected String mTransactionType;

    @SerializedName("TransStatus")
    protected String mTransactionStatus;

    @SerializedName("AuthCode")
    public String mAuthorizationCode;

    @SerializedName("Timestamp")
    protected String mTransactionTimestamp;

    @SerializedName("ApprovedAmount")
    public Double mApprovedAmount;

    @SerializedName("RemainingBalance")
    protected Double mRemainingBalance;

    @SerializedName("TransRef")
    public String mTransactionReference;

    @SerializedName("SignatureRequired")
    protected Boolean mIsSignatureRequired = true;

    @SerializedName("SignaturePresent")
    protected Boolean mIsSignaturePresent = false;

    @SerializedName("CVM")
    protected ICCardVerificationMethod mCVM = ICCardVerificationMethod.Signature;

    /**
     * Stays empty when no company or currency is found, so the amount lines then carry only the
     * separating space before the value.
     */
    @SerializedName("CurrencySymbol")
    protected String mCurrencySymbol = "";

    @SerializedName("SeqNumber")
    public String mSequenceNumber;

    @SerializedName("BatchId")
    protected String mBatchId;

    @SerializedName("Disclaimer")
    private String mDisclaimer;

    @SerializedName("StoreId")
    private String mStoreId;

    /**
     * Transient, so Gson leaves these out of the JSON. The signature still reaches TransactionInfo
     * through getTransactionInfo.
     */
    private transient String mSignature;

    public transient Boolean mTransactionSuccessful;

    private static final String TRANSACTION_TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss a";
    protected static final SimpleDateFormat sDisplayDateFormat = new SimpleDateFormat(TRANSACTION_TIMESTAMP_DATE_FORMAT, Locale.US);

    public TransactionReceiptData(String terminalId, String storeId) {
        mTerminalId = terminalId;
        mStoreId = storeId;

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null) {
            DBCurrency currency = currentCompany.getCurrency();
            if (currency != null) {
                mCurrencySymbol = currency.currencyCode;
            }
        }
    }

    public void setTransactionType(String transactionType) {
        mTransactionType = transactionType;
    }

    public void setTransactionType(ICTransactionType transactionType) {
        // Stores the upper-cased enum name, so Refund becomes "REFUND", which prepareReceiptText
        // prints as the first line.
        mTransactionType = transactionType.name().toUpperCase();
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * The present flag follows the new value, so null or empty clears it. If a signature arrives
     * while the CVM is None or Unknown, the CVM is upgraded to Signature through setCVM, which
     * also sets the required flag. A later setCVM call can still change the CVM, but it leaves the
     * present flag alone.
     */
    public void setSignature(String signature) {
        mSignature = signature;
        mIsSignaturePresent = !TextUtils.isEmpty(mSignature);

        if ((mCVM == ICCardVerificationMethod.None || mCVM == ICCardVerificationMethod.Unknown) && mIsSignaturePresent) {
            setCVM(ICCardVerificationMethod.Signature);
        }
    }

    public void setCVM(ICCardVerificationMethod cvm) {
        mCVM = cvm;
        // Only Signature and PinAndSignature require a signature; every other method clears the
        // flag, so Pin, for example, gives false.
        mIsSignatureRequired = mCVM == ICCardVerificationMethod.Signature || mCVM == ICCardVerificationMethod.PinAndSignature;
    }

    /**
     * Skips empty fields. The merchant copy adds the sequence number and the CVM line and keeps
     * the full reference, while the customer copy cuts the reference to 16 characters. The
     * disclaimer and signature tokens are appended with no trailing newline, so each sits directly
     * before the next line until getHtmlReceipt replaces it.
     */
    protected String prepareReceiptText(boolean merchantReceipt) {
        StringBuilder receiptText = new StringBuilder();

        if (!TextUtils.isEmpty(mTransactionType)) {
            receiptText.append(mTransactionType + "\n");
        }

        if (!TextUtils.isEmpty(mApplicationId)) {
            receiptText.append("AID: " + mApplicationId + "\n");
        }

        if (!TextUtils.isEmpty(mApplicationLabel)) {
            receiptText.append(mApplicationLabel + "\n");
        } else if (!TextUtils.isEmpty(mCardType)) {
            receiptText.append(mCardType + "\n");
        }

        if (!TextUtils.isEmpty(mMaskedCardNumber)) {
            // The card number is normalized, reduced to its last four digits within at least 16
            // characters, and shown with asterisks. For example, "411111******1111" becomes
            // "411111xxxxxx1111", then "xxxxxxxxxxxx1111", then "************1111".
            receiptText.append("Card: " + factaCompliantMaskedCardNumber(formattedMaskedPan(mMaskedCardNumber)).replace("x", "*") + "\n");
        }

        if (!TextUtils.isEmpty(mCardholderName)) {
            receiptText.append(mCardholderName.toUpperCase() + "\n");
        }

        if (!TextUtils.isEmpty(mSequenceNumber) && merchantReceipt) {
            receiptText.append("Seq No: " + mSequenceNumber + "\n");
        }

        if (!TextUtils.isEmpty(mPOSEntryMode)) {
            receiptText.append("Entry method: " + mPOSEntryMode + "\n");
        }

        if (!TextUtils.isEmpty(mTVR)) {
            receiptText.append("TVR: " + mTVR + "\n");
        }

        if (!TextUtils.isEmpty(mTSI)) {
            receiptText.append("TSI: " + mTSI + "\n");
        }

        if (!TextUtils.isEmpty(mAppCryptogramType) && !TextUtils.isEmpty(mAppCryptogram)) {
            receiptText.append(mAppCryptogramType + ": " + mAppCryptogram + "\n");
        }

        receiptText.append("Amount: " + mCurrencySymbol + " " + Money.formatDecimal(mApprovedAmount) + "\n");

        if (mRemainingBalance != null && mRemainingBalance != 0) {
            receiptText.append("Remaining: " + mCurrencySymbol + " " + Money.formatDecimal(mRemainingBalance) + "\n");
        }

        if (merchantReceipt) {
            receiptText.append("CVM: " + mCVM.getDisplayValue() + "\n");
        }

        if (!TextUtils.isEmpty(mTransactionStatus)) {
            receiptText.append("\n" + mTransactionStatus + "\n");
        }

        if (!TextUtils.isEmpty(mAuthorizationCode)) {
            receiptText.append("Auth Code: " + mAuthorizationCode + "\n\n");
        }

        if (mCVM.isDisclaimerRequired()) {
            receiptText.append(DISCLAIMER_PLACEHOLDER);
        }

        // Written when a signature is required, or when one was captured without being required.
        // getHtmlReceipt repeats the same test to decide whether to replace the token.
        if (mIsSignatureRequired || mIsSignaturePresent) {
            receiptText.append(mIsSignaturePresent ? SIGNATURE_PLACEHOLDER : MISSING_SIGNATURE_PLACEHOLDER);
        }

        if (!TextUtils.isEmpty(mTransactionReference)) {
            String formatterReference = mTransactionReference;
            if (mTransactionReference.length() > 16 && !merchantReceipt) {
                formatterReference = mTransactionReference.substring(0, 16);
            }
            receiptText.append("Ref: " + formatterReference + "\n");
        }

        if (!TextUtils.isEmpty(mStoreId)) {
            receiptText.append("Store: " + mStoreId + "\n");
        }

        if (!TextUtils.isEmpty(mTerminalId)) {
            // Masks the terminal id to its last four characters and pads it to 16, so "12345678"
            // becomes "************5678".
            receiptText.append("TID: " + maskedString(mTerminalId, "*", 4, 16) + "\n");
        }

        if (!TextUtils.isEmpty(mTransactionTimestamp)) {
            receiptText.append(mTransactionTimestamp + "\n");
        }

        return receiptText.toString();
    }

    public String getPreformattedHtmlReceipt(boolean merchantReceipt) {
        return getHtmlReceipt(merchantReceipt);
    }

    protected String getHtmlReceipt(boolean merchantReceipt) {
        String normalizedReceipt = prepareReceiptText(merchantReceipt);
        if (TextUtils.isEmpty(normalizedReceipt)) {
            return "";
        }

        // The disclaimer test reads the text itself, while the signature test repeats the flags
        // used when the token was written, so both tests match what prepareReceiptText emitted.
        boolean containsDisclaimerPlaceholder = normalizedReceipt.contains(DISCLAIMER_PLACEHOLDER);
        boolean containsSignaturePlaceholder = mIsSignatureRequired || mIsSignaturePresent;
        String attachedSignaturePlaceholder = mIsSignaturePresent ? SIGNATURE_PLACEHOLDER : MISSING_SIGNATURE_PLACEHOLDER;

        // Any exception, for example from the localized string lookup, is printed, and the receipt
        // keeps whatever replacements were already made, possibly with raw tokens left in.
        try {
            if (containsSignaturePlaceholder) {
                // The merchant copy with a signature gets an img tag whose src is the
                // SIGNATURE_PLACEHOLDER text, followed by the dotted line and the localized
                // caption. Without a signature it gets blank lines and the dotted line.
                // String.replace works in one pass, so the token inside the new tag is not
                // replaced again.
                if (merchantReceipt) {
                    String textUnderSignatureLine = LocalizationManager.getString(R.string.cc_payment_signature_line_default_text);
                    String formattedSignatureLine = getSignatureLineWithText(textUnderSignatureLine);

                    if (mIsSignaturePresent) {
                        normalizedReceipt = normalizedReceipt.replace(attachedSignaturePlaceholder, String.format("<img src=\"%s\">", SIGNATURE_PLACEHOLDER) + formattedSignatureLine);
                    } else {
                        normalizedReceipt = normalizedReceipt.replace(attachedSignaturePlaceholder, "\n\n" + formattedSignatureLine);
                    }
                } else {
                    normalizedReceipt = normalizedReceipt.replace(attachedSignaturePlaceholder, "");
                }
            }

            if (containsDisclaimerPlaceholder) {
                // The merchant copy uses the merchant text, and the customer copy gets the
                // customer text upper-cased, so Pin gives "PIN VERIFIED". A blank line follows
                // either one.
                String disclaimerText = mCVM != null ? mCVM.getDisclaimerText(merchantReceipt) + "\n\n" : "";
                normalizedReceipt = normalizedReceipt.replace(DISCLAIMER_PLACEHOLDER, disclaimerText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The newline conversion runs last, so the newlines inside the signature line and the
        // disclaimer texts also become <br/> breaks.
        normalizedReceipt = normalizedReceipt.replace("\n", "<br/>");
        return "<html><body>" + normalizedReceipt + "</body></html>";
    }

    private static String getSignatureLineWithText(String signatureText) {
        String asterisks = "................................................";
        return "\n" + asterisks + "\n" + signatureText + "\n\n";
    }

    public static String factaCompliantMaskedCardNumber(String rawMaskedCardNumber) {
        if (TextUtils.isEmpty(rawMaskedCardNumber)) {
            return "xxxxxxxxxxxxxxxx";
        }

        // Dashes are removed and '*' becomes 'x' before masking. For example, "****-1111" becomes
        // "xxxx1111" and then "xxxxxxxxxxxx1111"; empty input gives 16 x's.
        String maskedCardNumber = rawMaskedCardNumber.toLowerCase().replace("-", "").replace("*", "x");
        return maskedString(maskedCardNumber, "x", 4, 16);
    }

    /**
     * Keeps the last openCharNum characters, replaces the rest with maskingChar, and pads on the
     * left up to fixedLength. fixedLength is only a minimum, so longer input keeps its length. For
     * example, ("1234", "x", 4, 16) gives "xxxxxxxxxxxx1234", and a 19-character input gives 15
     * mask characters followed by its last 4. A null masking character falls back to '*', and null
     * or empty input gives fixedLength mask characters.
     */
    public static String maskedString(String string, String maskingChar, int openCharNum, int fixedLength) {
        if (TextUtils.isEmpty(string)) {
            string = "";
        }

        if (maskingChar == null) {
            maskingChar = "*";
        }

        StringBuilder formattedString = new StringBuilder();

        if (string.length() < fixedLength) {
            for (int i = 0; i < fixedLength - string.length(); i++) {
                formattedString.insert(0, maskingChar);
            }
        }

        for (int i = 0; i < string.length(); i++) {
            if (i < string.length() - openCharNum) {
                formattedString.append(maskingChar);
            } else {
                formattedString.append(string.charAt(i));
            }
        }

        return formattedString.toString();
    }

    public static String formattedMaskedPan(String rawMaskedPan) {
        // Lower-cases the input and turns '*' into 'x'. Input shorter than 10 characters is masked
        // and padded to 16, keeping its last four, so "1111" becomes "xxxxxxxxxxxx1111"; longer
        // input gets only the character swap.
        if (TextUtils.isEmpty(rawMaskedPan)) {
            return "";
        }

        String maskedPan = rawMaskedPan.replace('*', 'x').toLowerCase();

        if (maskedPan.length() < 10) {
            return maskedString(maskedPan, "x", 4, 16);
        }

        return maskedPan;
    }

    /**
     * The returned TransactionInfo refers to this same object as its receipt data, so later
     * changes here show up in its JSON. mApprovedAmount is unboxed into a primitive double, so it
     * must be set before this call. The success flag is copied only when set; otherwise it stays
     * false.
     */
    public TransactionInfo getTransactionInfo() {
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.setReceiptData(this);
        transactionInfo.setSignature(mSignature);

        if (mTransactionSuccessful != null) {
            transactionInfo.mIsSuccessful = mTransactionSuccessful.booleanValue();
        }

        transactionInfo.mTransactionId = this.mTransactionReference;
        transactionInfo.mAuthorizationCode = this.mAuthorizationCode;
        transactionInfo.mMaskedPan = formattedMaskedPan(this.mMaskedCardNumber);
        transactionInfo.mCardType = this.mCardType;
        transactionInfo.mCardHolderName = this.mCardholderName;
        transactionInfo.mApprovedAmount = this.mApprovedAmount;
        transactionInfo.mToken = this.mToken;
        transactionInfo.mExpDate = this.mExpDate;

        return transactionInfo;
    }

    public static TransactionInfo getTransactionInfoForPayment(DBPayment payment) {
        // Only credit card payments whose creditCardProviderId maps to a known merchant type pass
        // this check. The switch handles just one merchant type and returns null for all others.
        // The handled case parses externalTransactionData into its receipt subclass and converts
        // that to TransactionInfo.
        PaymentMethod.Type paymentType = payment.getPaymentType();
        DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(payment.creditCardProviderId);

        if (merchantType == DBCompany.MerchantType.Unknown || paymentType != PaymentMethod.Type.CreditCard) {
            return null;
        }

        switch (merchantType) {
            case Tsys: {
                TsysReceiptData receiptData = new TsysReceiptData();
                receiptData.setTsysTransactionDetails(payment.externalTransactionData);
                return receiptData.getTransactionInfo();
            } default: {
                return null;
            }
        }
    }

    /**
     * Card Verification Method enum
     */
    public enum ICCardVerificationMethod {
        /**
         * Each constant holds its display value, merchant disclaimer and customer disclaimer, in
         * that order. Unknown and None need no disclaimer, so prepareReceiptText writes no
         * disclaimer token for them.
         */
        Unknown("Unknown", "CVM unknown", "CVM unknown"),
        None("None", "CVM not required", "CVM not required"),
        Pin("PIN", "By entering a verified PIN, \ncardholder agrees to pay issuer \nthe above amount according to \nthe the card issuer agreement", "PIN verified"),
        Signature("Signature", "I agree to pay the above \ntotal amount according to \nthe card issuer agreement", "Signature verified"),
        PinAndSignature("PIN and Signature", "By entering a verified PIN and \nsigning below, I agree to pay \nthe above amount according to \nthe card issuer agreement", "PIN and Signature verified"),
        PinBypassed("PIN Bypassed", "PIN not provided", "PIN not provided");

        private String mDisplayValue;
        private String mMerchantDisclaimerText;
        private String mCustomerDisclaimerText;

        ICCardVerificationMethod(String displayValue, String disclaimerText, String customerDisclaimerText) {
            mDisplayValue = displayValue;
            mMerchantDisclaimerText = disclaimerText;
            mCustomerDisclaimerText = customerDisclaimerText;
        }

        public boolean isDisclaimerRequired() {
            return this != Unknown && this != None;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }

        public String getDisclaimerText(boolean merchantCopy) {
            // Customer text is upper-cased, and merchant text is returned as stored, with its
            // embedded line breaks.
            return merchantCopy ? mMerchantDisclaimerText : mCustomerDisclaimerText.toUpperCase();
        }
    }
}
