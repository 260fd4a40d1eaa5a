/*
 * Fills receipt fields from a TSYS transaction JSON string whose top level has a single wrapper
 * key. The amount is converted from minor units and the timestamp is reformatted for display.
 * Receipt text supplied by the processor is preferred over the generated one, and the HTML form
 * turns escaped newlines into breaks.
 */
package com.velmeren.Devices.Tsys;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TsysReceiptData extends TransactionReceiptData {
    private static final String TSYS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final SimpleDateFormat sParseDateFormat =
            new SimpleDateFormat(TSYS_DATE_FORMAT, Locale.US);

    private String mCustomerReceipt;
    private String mMerchantReceipt;

    public TsysReceiptData() {
        super(null, null);
    }

    public void setTsysTransactionDetails(String transactionDetails) {
        if (TextUtils.isEmpty(transactionDetails)) {
            return;
        }

        try {
            JsonObject jObject = parseTransactionData(transactionDetails);
            if (jObject == null) return;

            // processedAmount is used if present, otherwise returnedAmount; the value is in minor
            // units, so 1250 becomes 12.5.
            JsonElement amount = jObject.get("processedAmount");
            if (amount == null) {
                amount = jObject.get("returnedAmount");
            }

            if (amount != null) {
                mApprovedAmount = Money.divide(amount.getAsDouble(), 100.0d);
            }

            // Each of these keys is read without a null check, so a missing key throws. The catch
            // below only logs it, which keeps the fields assigned before that key and leaves the
            // rest unchanged.
            mAuthorizationCode = jObject.get("authCode").getAsString();
            mTransactionReference = jObject.get("transactionID").getAsString();
            mMaskedCardNumber = jObject.get("maskedCardNumber").getAsString();
            mCardType = DBPayment.CreditCardType.fromString(jObject.get("cardType").getAsString()).title;
            mTransactionTimestamp = formatTransactionTimestamp(jObject.get("transactionTimestamp").getAsString());

            mCustomerReceipt = jObject.get("customerReceipt").getAsString();
            mMerchantReceipt = jObject.get("merchantReceipt").getAsString();
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    /**
     * Text that does not match the TSYS pattern is returned as given, without reformatting.
     */
    private String formatTransactionTimestamp(String dateString) {
        try {
            Date transactionDate = sParseDateFormat.parse(dateString);

            return sDisplayDateFormat.format(transactionDate);
        } catch (ParseException ignored) {
            return dateString;
        }
    }

    @Override
    protected String prepareReceiptText(boolean isMerchantCopy) {
        // A copy without processor-supplied text falls back to the text built by the parent class.
        if (isMerchantCopy && !TextUtils.isEmpty(mMerchantReceipt)) {
            return mMerchantReceipt;
        }

        if (!isMerchantCopy && !TextUtils.isEmpty(mCustomerReceipt)) {
            return mCustomerReceipt;
        }

        return super.prepareReceiptText(isMerchantCopy);
    }

    @Override
    protected String getHtmlReceipt(boolean isMerchantCopy) {
        String htmlReceipt = super.getHtmlReceipt(isMerchantCopy);

        // Replaces the two-character sequence backslash-n, not a real newline character, with an
        // HTML line break.
        return htmlReceipt.replace("\\n", "<br/>");
    }

    /**
     * Returns the value of the single top-level key, e.g. {"x": {...}} gives the inner object.
     * Zero or several keys, bad JSON, or a value that is not an object all give null.
     */
    public static JsonObject parseTransactionData(String transactionDetails) {
        if (TextUtils.isEmpty(transactionDetails)) return null;

        try {
            JsonObject jTransactionDetails = JsonParser.fromJson(transactionDetails, JsonObject.class);

            String[] keys = jTransactionDetails.keySet().toArray(new String[0]);
            if (keys.length != 1) return null;

            return jTransactionDetails.getAsJsonObject(keys[0]);
        } catch (Exception ex) {
            LogManager.log(ex);
        }

        return null;
    }
}
