/*
 * Receipt data filled from a POSLink PaymentResponse. setPaxTransactionDetails copies the basic
 * fields and reformats the timestamp. It turns cent amounts into decimals, then wraps ExtData in a
 * RESPONSE root and reads it with Simple XML into PaxResponse. The enum converters there turn
 * numeric codes into constants, with a fallback for missing or bad codes. The signature status and
 * the response kept by that call are what isSignatureAvailable and getTransactionInfo later use,
 * so they reflect only what was set before.
 */
package com.velmeren.Devices.PAX;

import android.text.TextUtils;
import android.util.Log;

import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.pax.poslink.PaymentResponse;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class PaxReceiptData extends TransactionReceiptData {

    public enum PaxSignatureStatus {
        Unknown(0),
        CapturedLocally(1),
        Aborted(2),
        Timeout(3),
        Unavailable(4),
        UploadSuccess(5),
        UploadFailed(6);

        private Integer mCode;

        PaxSignatureStatus(Integer code) {
            mCode = code;
        }

        public Integer getCode() {
            return mCode;
        }

        /**
         * equals on the Integer code means a null or unlisted code, such as 9, returns Unknown.
         */
        public static PaxSignatureStatus fromCode(Integer code) {
            for (PaxSignatureStatus item : values()) {
                if (item.getCode().equals(code)) {
                    return item;
                }
            }

            return PaxSignatureStatus.Unknown;
        }
    }

    public enum PaxEntryMode {
        Manual("Manual", 0),
        Swipe("Swipe", 1),
        Contactless("CTLS", 2),
        Scanner("Scan", 3),
        Chip("ICC", 4),
        ChipFallbackSwipe("ICC FBS", 5),
        Unkown("Unknown", 6);

        private String mDisplayValue;
        private Integer mCode;

        PaxEntryMode(String displayValue, Integer code) {
            mDisplayValue = displayValue;
            mCode = code;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }

        public Integer getCode() {
            return mCode;
        }

        /**
         * An unlisted code, such as 7, returns Unkown, the same constant as code 6.
         */
        public static PaxEntryMode fromCode(Integer code) {
            for (PaxEntryMode item : values()) {
                if (item.getCode().equals(code)) {
                    return item;
                }
            }

            return PaxEntryMode.Unkown;
        }
    }

    /**
     * Several codes share one display text; for example 1, 2 and 4 all show "PIN".
     */
    public enum PaxCVM {
        Failed("CVM FAILED", 0),
        PlaintextOfflinePin("PIN", 1),
        OnlinePin("PIN", 2),
        PlaintextOfflinePinAndSignature("PIN AND SIGNATURE", 3),
        EncryptedOfflinePin("PIN", 4),
        EncryptedOfflinePinAndSignature("PIN AND SIGNATURE", 5),
        Signature("SIGNATURE", 6),
        NotRequired("NOT REQUIRED", 7);

        private String mDisplayValue;
        private Integer mCode;

        PaxCVM(String displayValue, Integer code) {
            mDisplayValue = displayValue;
            mCode = code;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }

        public Integer getCode() {
            return mCode;
        }

        /**
         * The fallback is NotRequired, not Failed, so an unlisted code such as 8 reads as no
         * verification needed.
         */
        public static PaxCVM fromCode(Integer code) {
            for (PaxCVM item : values()) {
                if (item.getCode().equals(code)) {
                    return item;
                }
            }

            return PaxCVM.NotRequired;
        }
    }

    /**
     * read parses the element text as an int; empty or non-numeric text is caught and gives
     * NotRequired. write does nothing, so these fields are read-only in XML.
     */
    public static class PaxCVMConverter implements Converter<PaxCVM> {

        @Override
        public PaxCVM read(InputNode in) {
            try {
                return PaxCVM.fromCode(Integer.parseInt(in.getValue()));
            } catch (Exception e) {
                return PaxCVM.NotRequired;
            }
        }

        @Override
        public void write(OutputNode out, PaxCVM value) {
            //no-op
        }
    }

    /**
     * Same pattern as the CVM converter; text that fails to parse gives Unkown.
     */
    public static class PaxEntryModeConverter implements Converter<PaxEntryMode> {

        @Override
        public PaxEntryMode read(InputNode in) {
            try {
                return PaxEntryMode.fromCode(Integer.parseInt(in.getValue()));
            } catch (Exception e) {
                return PaxEntryMode.Unkown;
            }
        }

        @Override
        public void write(OutputNode out, PaxEntryMode value) {
            //no-op
        }
    }

    /**
     * Same pattern again; text that fails to parse gives Unknown.
     */
    public static class PaxSignatureStatusConverter implements Converter<PaxSignatureStatus> {

        @Override
        public PaxSignatureStatus read(InputNode in) {
            try {
                return PaxSignatureStatus.fromCode(Integer.parseInt(in.getValue()));
            } catch (Exception e) {
                return PaxSignatureStatus.Unknown;
            }
        }

        @Override
        public void write(OutputNode out, PaxSignatureStatus value) {
            //no-op
        }
    }

    /**
     * Every element is optional, so a missing tag leaves its field null or at the default set
     * below.
     */
    @Root(name = "RESPONSE")
    public static class PaxResponse {

        @Element(name = "SN", required = false)
        public String serialNumber;

        @Element(name = "AID", required = false)
        public String appId;

        @Element(name = "TVR", required = false)
        public String tvrValue;

        @Element(name = "TSI", required = false)
        public String tsiValue;

        @Element(name = "ARQC", required = false)
        public String arqcValue;

        @Element(name = "TC", required = false)
        public String tcValue;

        @Element(name = "AAC", required = false)
        public String aacValue;

        @Element(name = "CID", required = false)
        public String cidValue;

        /**
         * Optional; when PLEntryMode is absent the default Unkown is kept.
         */
        @Element(name = "PLEntryMode", required = false)
        @Convert(PaxEntryModeConverter.class)
        public PaxEntryMode entryMode = PaxEntryMode.Unkown;

        @Element(name = "APPLAB", required = false)
        public String appLabel;

        @Element(name = "HREF", required = false)
        public String hostReference;

        /**
         * With no CVM tag the default NotRequired is kept.
         */
        @Element(name = "CVM", required = false)
        @Convert(PaxCVMConverter.class)
        public PaxCVM cvmValue = PaxCVM.NotRequired;

        /**
         * Also optional; a missing PLCardPresent keeps the default 0.
         */
        @Element(name = "PLCardPresent", required = false)
        public Integer cardPresentValue = 0;

        /**
         * Defaults to "" so a missing name gives an empty string rather than null.
         */
        @Element(name = "PLNameOnCard", required = false)
        public String cardholderName = "";

        @Element(name = "SignStatusNum", required = false)
        @Convert(PaxSignatureStatusConverter.class)
        public PaxSignatureStatus signatureStatus = PaxSignatureStatus.Unknown;

        @Element(name = "Token", required = false)
        public String token;

        @Element(name = "ExpDate", required = false)
        public String expDate;

        public static PaxResponse fromXml(String xml) throws Exception {
            // The raw xml carries card data and tokens, so only its size is logged
            Log.d("PAX", String.format("PaxResponse raw xml length: %d", xml.length()));

            StringReader reader = new StringReader(xml);
            // AnnotationStrategy is what makes the @Convert converters above apply; a plain
            // Persister would ignore them.
            Serializer serializer = new Persister(new AnnotationStrategy());
            // false selects non-strict reading, so elements with no matching field are skipped
            // instead of failing the parse.
            PaxResponse paymentInfoResponse = serializer.read(PaxResponse.class, reader, false);

            if (paymentInfoResponse != null) {
                Log.d("PAX", "Response parsed successfully");
            }

            return paymentInfoResponse;
        }

        /**
         * Precedence is AAC, then ARQC, then TC: with both ARQC and TC present this returns
         * "ARQC".
         */
        public String getApplicationCryptogramType() {
            if (aacValue != null) {
                return "AAC";
            } else if (arqcValue != null) {
                return "ARQC";
            } else if (tcValue != null) {
                return "TC";
            }
            return null;
        }

        /**
         * Uses the same order as getApplicationCryptogramType, so the type and value always
         * describe the same cryptogram.
         */
        public String getApplicationCryptogram() {
            if (aacValue != null) {
                return aacValue;
            } else if (arqcValue != null) {
                return arqcValue;
            } else if (tcValue != null) {
                return tcValue;
            }
            return null;
        }

    }

    /**
     * Transient, so Java serialization skips these; they hold only what the last
     * setPaxTransactionDetails call set.
     */
    private transient PaymentResponse mPaymentResponse = null;
    private transient PaxSignatureStatus mSignatureStatus = PaxSignatureStatus.Unknown;

    public PaxReceiptData(String receiptNumber, String ordererName) {
        super(receiptNumber, ordererName);
    }

    /**
     * Only a locally captured signature or an upload attempt counts; Unknown, Aborted, Timeout and
     * Unavailable do not.
     */
    public boolean isSignatureAvailable() {
        return mSignatureStatus == PaxSignatureStatus.CapturedLocally ||
                mSignatureStatus == PaxSignatureStatus.UploadSuccess ||
                mSignatureStatus == PaxSignatureStatus.UploadFailed;
    }

    void setPaxTransactionDetails(PaymentResponse paymentResponse) {
        // Stored before the null check, so a null response also clears the earlier one for
        // getTransactionInfo.
        mPaymentResponse = paymentResponse;
        if (paymentResponse == null) {
            return;
        }

        mMaskedCardNumber = paymentResponse.BogusAccountNum;
        mCardType = paymentResponse.CardType;
        mAuthorizationCode = paymentResponse.AuthCode;
        mTransactionReference = paymentResponse.RefNum;
        mTransactionStatus = paymentResponse.Message;

        // The raw value is kept first; if parsing fails, including a null timestamp, it stays
        // unformatted. A value that parses is rewritten as a 12-hour time with AM/PM.
        mTransactionTimestamp = paymentResponse.Timestamp;
        try {
            // Assume the timestamp is in "yyyyMMddHHmmss" format.
            SimpleDateFormat paxDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = paxDateFormat.parse(mTransactionTimestamp);
            mTransactionTimestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Amounts arrive in cents: "1234" gives 12.34. An empty amount is skipped; Integer.valueOf
        // throws on a non-numeric amount, which aborts the rest of this method.
        if (!TextUtils.isEmpty(paymentResponse.ApprovedAmount)) {
            mApprovedAmount = Money.roundToCents(Integer.valueOf(paymentResponse.ApprovedAmount).intValue() / 100.0);
        }

        if (!TextUtils.isEmpty(paymentResponse.RemainingBalance)) {
            mRemainingBalance = Money.roundToCents(Integer.valueOf(paymentResponse.RemainingBalance).intValue() / 100.0);
        }

        // Without ExtData the method stops here, so the EMV fields, token and signature status
        // keep their previous values.
        if (TextUtils.isEmpty(paymentResponse.ExtData)) {
            return;
        }

        // The ExtData elements are wrapped in a single RESPONSE root to match the @Root name of
        // PaxResponse.
        String extData = "<RESPONSE>" + paymentResponse.ExtData + "</RESPONSE>";

        PaxResponse paxResponse = null;

        // A parse failure is only printed; the basic fields set above stay in place.
        try {
            paxResponse = PaxResponse.fromXml(extData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (paxResponse != null) {
            mCardholderName = paxResponse.cardholderName;
            mTerminalId = paxResponse.serialNumber;
            mApplicationId = paxResponse.appId;
            mApplicationLabel = paxResponse.appLabel;
            mTVR = paxResponse.tvrValue;
            mTSI = paxResponse.tsiValue;
            mPOSEntryMode = paxResponse.entryMode.getDisplayValue();
            mAppCryptogramType = paxResponse.getApplicationCryptogramType();
            mAppCryptogram = paxResponse.getApplicationCryptogram();
            mSignatureStatus = paxResponse.signatureStatus;
            mToken = paxResponse.token;
            mExpDate = paxResponse.expDate;

            // The host reference replaces RefNum only when it is non-empty.
            if (!TextUtils.isEmpty(paxResponse.hostReference)) {
                mTransactionReference = paxResponse.hostReference;
            }

            // Stays Unknown only when the CVM is Failed; every other PaxCVM value is mapped below.
            ICCardVerificationMethod cvm = ICCardVerificationMethod.Unknown;

            if (paxResponse.cvmValue == PaxCVM.PlaintextOfflinePin ||
                    paxResponse.cvmValue == PaxCVM.OnlinePin ||
                    paxResponse.cvmValue == PaxCVM.EncryptedOfflinePin) {

                cvm = ICCardVerificationMethod.Pin;

            } else if (paxResponse.cvmValue == PaxCVM.PlaintextOfflinePinAndSignature ||
                    paxResponse.cvmValue == PaxCVM.EncryptedOfflinePinAndSignature) {

                cvm = ICCardVerificationMethod.PinAndSignature;

            } else if (paxResponse.cvmValue == PaxCVM.Signature) {
                cvm = ICCardVerificationMethod.Signature;

            } else if (paxResponse.cvmValue == PaxCVM.NotRequired) {
                cvm = ICCardVerificationMethod.None;
            }

            setCVM(cvm);
        }
    }

    @Override
    public TransactionInfo getTransactionInfo() {
        // The base info is built first; the success flag and raw response are overridden only when
        // a response was stored.
        TransactionInfo transactionInfo = super.getTransactionInfo();

        if (mPaymentResponse != null) {
            // Success means the result code is not an error code by PaxDeviceController's test;
            // the raw response is ExtData without the added RESPONSE wrapper.
            transactionInfo.mIsSuccessful = !PaxDeviceController.isErrorResultCode(mPaymentResponse.ResultCode);
            transactionInfo.mRawResponse = mPaymentResponse.ExtData;
        }

        return transactionInfo;
    }
}
