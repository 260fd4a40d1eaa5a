/*
 * Stores one payment of an order as an ActiveAndroid row and interprets its stored data for
 * display, receipts and cancellation. Most of the detail lives in two JSON text columns:
 * externalTransactionData, which getExternalTransactionDataMap reads lazily into a string map, and
 * customAttributes, which is parsed lazily into PaymentCustomAttributes. Both parsed forms are
 * caches, so code that rewrites the JSON must also reset or replace the cache, and edits to the
 * attributes object reach their column only when saveWithRelations serializes them.
 * getPaymentMethod works out the method from the custom id, the device method id or the type, and
 * getMethodName, getPaymentDetails and the receipt builders branch on that result. Cash-machine
 * transactions and tips are found by mobile id and re-linked once a permanent id is assigned.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Devices.ETS.EMoneyReceiptData;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CancelWebPaymentTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBPayment", id = "_id")
public class DBPayment extends OrderChildObject
{
    /**
     * Key under which a web payment type may be stored in a payment's extra data; nothing in this
     * class reads it.
     */
    public static final String EX_DATA_KEY_WEB_PAYMENT_TYPE = "webPaymentType";

    @Column public Integer paymentMethodId;
    @Column public Integer creditCardProviderId;
    @Column public Integer customPaymentMethodId; // pointer to DBCustomPaymentMethod
    /**
     * Cache filled by getPaymentMethod or setPaymentMethod; it has no column, so a row loaded from
     * the database starts without it and resolves it again.
     */
    private PaymentMethod mPaymentMethod;
    @Column public double paymentAmount;
    @Column public double overPaymentAmount;
    @Column public double tipAmount;
    public double requestedAmount;
    @Column public String paymentDescription;
    @Column public String captureTransactionId;
    @Column public String maskedCardNumber; // card number for credit card payments
    @Column public String authorizationTransactionId; // authorization transaction ID for credit card payments
    @Column public String authorizationTransactionCode; // authorization code for credit card payments
    @Column public String externalTransactionData;  // JSON data of the transaction
    @Column public String signature;

    /**
     * Lazily built view of externalTransactionData; setting it to null forces a re-parse on the
     * next getExternalTransactionDataMap call.
     */
    private HashMap<String, Object> mExternalTransactionDataMap;
    @Column public boolean isTipAdjusted;
    @Column public boolean isOffline;

    /**
     * Defaults are evaluated when the object is constructed, so a new payment records the creation
     * time and the logged-in user at that moment.
     */
    @Column public Date createdOn = DateUtil.sqlNow();
    @Column public Integer salesPersonId = UserSession.getInstance().getCurrentUserId();

    @Column public boolean isVoid = false;

    // Payment parameters
    @Column public Integer originalOrderId; // refund source order
    @Column public Long originalOrderMobileId; // refund source order mobileId
    @Column public Integer splitBillNumber;

    /**
     * New payments start as PAID (id 10); REFUNDED uses id 20.
     */
    @Column public Integer paymentStatusId = PaymentStatus.PAID.id;

    public enum PaymentStatus
    {
        PAID(10),
        REFUNDED(20);

        public final int id;

        PaymentStatus(int id) {
            this.id = id;
        }
    }

    /**
     * Device identity is captured at construction, so a payment records the device and register
     * that created it.
     */
    @Column public String deviceId = ICDevice.getDeviceId();
    @Column public String deviceName = ICDevice.getDeviceName();
    @Column public String registerName = ICDevice.getUserDefinedName();
    @Column public String customAttributes; // JSON

    /**
     * Parses customAttributes only on first use; later calls return the same object, so changes
     * made through it persist only after saveWithRelations writes it back.
     */
    public PaymentCustomAttributes getCustomAttributes() {
        if (mParsedCustomAttributes == null) {
            mParsedCustomAttributes = PaymentCustomAttributes.fromJson(customAttributes);
        }

        return mParsedCustomAttributes;
    }

    /**
     * Extra payment settings kept as compact JSON in customAttributes under short keys. A value of
     * 0 for either id means "not set": getPaymentMethod and getWebPaymentType fall back to other
     * rules in that case.
     */
    public static class PaymentCustomAttributes
    {
        @Expose
        @SerializedName("dpmid")
        public int devicePaymentMethodId; // id of payment method selected on device

        @Expose
        @SerializedName("ar")
        public boolean accountReceivable;

        @Expose
        @SerializedName("wptid")
        public int webPaymentTypeId;

        /**
         * Returns a default instance (ids 0, accountReceivable false) when the text is empty or
         * cannot be parsed, so callers never receive null; a parse failure is only logged.
         */
        public static PaymentCustomAttributes fromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    return JsonParser.fromJson(json, PaymentCustomAttributes.class, true);
                } catch (Exception e)  {
                    Log.e("PaymentCustomAttributes", "Deserialization failed", e);
                }
            }

            return new PaymentCustomAttributes();
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }
    }

    /**
     * Parsed customAttributes; cleared after each saveWithRelations so the next read parses the
     * freshly stored JSON.
     */
    private PaymentCustomAttributes mParsedCustomAttributes;

    /**
     * mChange caches the cash change read from transaction data; both values are written into the
     * JSON by externalTransactionDataForCashPayment.
     */
    private double mChange = 0, mServiceDiscountChange = 0;

    @Column public String transactionLogId;

    @Column public Double approvedAmount;

    public static final double MAX_PRICE = 999999;

    // Gift card field names
    public static final String WORLD_GIFT_BALANCE_AMOUNT = "GiftCardBalanceAmount";
    public static final String WORLD_GIFT_REMAINING_BALANCE = "RemainingBalance";

    public static final String CODE = "code";
    public static final String APPROVED = "Approved";
    public static final String AUTHORIZATION_CODE = "AuthorizationCode";
    public static final String COUPON = "Coupon";
    public static final String DESCRIPTION = "Description";
    public static final String COUPON_AMT = "CouponAmt";
    public static final String COUPON_USED = "CouponUsed";

    public static final String REWARD_TOTAL_POINTS = "TotalPoints";
    public static final String REWARD_CASH_BALANCE = "RewardCashBalance";
    public static final String PROMO_REWARD_BALANCE = "PromoRewardBalance";
    public static final String REMAINING_BALANCE = "remainingBalance";
    public static final String POINTS_NEEDED = "PointsNeeded";
    public static final String REWARD_POINTS_EARNED = "PointsEarned";
    public static final String NEXT_REWARD = "NextReward";
    public static final String TOTAL_VISITS = "TotalVisits";
    public static final String TOTAL_SAVED = "TotalSaved";
    public static final String CHECK = "Check";
    public static final String CLERK = "Clerk";

    public static final String VOIDED_POINTS = "VoidedPoints";
    public static final String VOIDED_AMOUNT = "VoidedAmount";
    public static final String CUSTOM_RECEIPT_MESSAGES = "CustomReceiptMessages";
    public static final String RECEIPT_DATA = "ReceiptData";
    public static final String SALE_AMOUNT = "SaleAmount";

    /**
     * Locale.US fixes the decimal point, so a payment described as "Cash" for 12.5 gives the
     * superclass text followed by ":Cash 12.50".
     */
    @Override
    public String toString() {
        String amountDescr = String.format(Locale.US, "%s %.2f", paymentDescription, paymentAmount);
        return super.toString() + ":" + amountDescr;
    }

    /**
     * Describes one key to pull from the transaction JSON for the details text: the key, the
     * string resource used as its label, and whether the value is formatted as currency.
     */
    class JsonField {
        String fieldName;
        int fieldTitleResId;
        boolean isMoney;

        public JsonField(String fieldName, int fieldTitleResId) {
            this(fieldName, fieldTitleResId, false);
        }

        public JsonField(String fieldName, int fieldTitleResId, boolean isMoney) {
            this.fieldName = fieldName;
            this.fieldTitleResId = fieldTitleResId;
            this.isMoney = isMoney;
        }
    }

    /**
     * The value is cached in mChange and read again from the "change" key only while it is 0, the
     * payment is cash and transaction data exists; a missing key gives 0, so the lookup repeats on
     * every call in that case.
     */
    public double getChange() {
        if (mChange == 0 &&
                paymentMethodId == PaymentMethod.Type.Cash.getId() &&
                externalTransactionData != null) {
            String change = (String)getExternalTransactionDataMap().get("change");
            mChange = Money.roundToCents(change != null ? Double.parseDouble(change) : 0);
        }
        return mChange;
    }

    public boolean isAccountReceivable() {
        return getCustomAttributes().accountReceivable;
    }

    public boolean isTipAdjustable() {
        PaymentMethod.Type paymentType = getPaymentType();
        if (paymentType == null) return false;
        return paymentType.isTipAdjustable();
    }

    public boolean isTerminalBased() {
        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod == null) return false;

        // Integrated-card payment types count as terminal based, and so does the specific
        // gift-card-terminal method id.
        return paymentMethod.type.isIntegratedCard() || paymentMethod.getId() == PaymentMethod.GIFTCARD_TERMINAL_ID;
    }

    public void setAccountReceivable(boolean accountReceivable) {
        getCustomAttributes().accountReceivable = accountReceivable;
    }

    public void setExternalTransactionDataMap(HashMap<String, Object> externalTransactionDataMap) {
        mExternalTransactionDataMap = externalTransactionDataMap;
    }

    /**
     * Both setters rebuild externalTransactionData immediately, so the stored JSON always carries
     * the latest change values.
     */
    public void setChange(double change) {
        mChange = change;
        externalTransactionData = externalTransactionDataForCashPayment();
    }

    public void setServiceDiscountChange(double change) {
        mServiceDiscountChange = change;
        externalTransactionData = externalTransactionDataForCashPayment();
    }

    /**
     * An explicit approvedAmount wins. Otherwise SaleAmount from the transaction data is used only
     * when it is smaller in magnitude than paymentAmount: with paymentAmount 20.00 and SaleAmount
     * "15.00" the result is 15.00, and with SaleAmount "25.00" it stays 20.00. Values parsed from
     * JSON are strings here; a Double appears only when the map was set directly, and any cast or
     * parse error is logged and the payment amount is used.
     */
    public double getApprovedAmount() {
        if (approvedAmount != null) return approvedAmount;
        Double saleAmount = null;
        HashMap<String, Object> transactionDataMap = getExternalTransactionDataMap();
        try {
            Object amount = transactionDataMap.get(SALE_AMOUNT);
            if (amount != null) {
                saleAmount = Money.roundToCents(amount instanceof String
                        ? Double.parseDouble((String) amount)
                        : (Double) amount);
            }
        } catch (Exception x){
            LogManager.log(x);
        }
        return saleAmount != null && Math.abs(saleAmount) < Math.abs(paymentAmount) ? saleAmount : paymentAmount;
    }

    /**
     * Joins the stored description (or the method name when it is empty) with the details text,
     * separated by a newline.
     */
    public String getDetailedDescription() {
        String payment = paymentDescription;
        if (TextUtils.isEmpty(payment))
            payment = getMethodName();

        return String.format("%s\n%s",payment, getPaymentDetails());
    }

    public String getMethodName() {
        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod != null) {
            // Only gift cards get a special label, and only when the transaction data marks them
            // as a house account; every other type uses the method's own name.
            switch (paymentMethod.type) {
                case GiftCard: {
                    HashMap<String, Object> dataMap = getExternalTransactionDataMap();
                    String giftCardType = GiftCardPaymentInfo.getType(dataMap);
                    if (GiftCardPaymentInfo.GiftCardPaymentType.houseAccount.equals(giftCardType)) {
                        return LocalizationManager.getString(R.string.payment_method_GiftCard_HouseAccount);
                    }
                }
                break;
            }
            return paymentMethod.getName();
        } else if (customPaymentMethodId != null) {
            DBCustomPaymentMethod cpm = SyncableEntity.findById(DBCustomPaymentMethod.class, customPaymentMethodId);
            if (cpm != null) {
                return cpm.name;
            }
        }
        return LocalizationManager.getString(R.string.payment_method_unknown);
    }

    /**
     * Builds multi-line details from several independent sections chosen by method id: card
     * number, room reservation, custom code, credit-loan ids, cash change, and selected JSON
     * fields. Each section adds lines that start with a newline, and the final trim removes the
     * leading one.
     */
    public String getPaymentDetails() {
        String pDetails = "";
        PaymentMethod.Type paymentType = getPaymentType();

        if (paymentType != null && paymentType.isIntegratedCard() && creditCardProviderId != null) {

            DBCompany.MerchantType merchantType;
            try {
                // Here the provider id is used as an index into the MerchantType values array,
                // unlike getPaymentMethod and getReceipt, which use MerchantType.fromId; an index
                // outside the array is logged and treated as no merchant type.
                merchantType = DBCompany.MerchantType.values()[creditCardProviderId];
            } catch (IndexOutOfBoundsException e){
                merchantType = null;
                LogManager.log("Merchant type value is not recognized");
                LogManager.log(e);
            }

            // eMoney keeps its card data in its own JSON format, so the masked PAN and card type
            // come from EMoneyReceiptData; other providers read them from the flat transaction
            // map.
            if (merchantType == DBCompany.MerchantType.Emoney) {
                EMoneyReceiptData eMoneyData = new EMoneyReceiptData();
                try {
                    eMoneyData.setEMoneyTransactionDetails(new JSONObject(this.externalTransactionData));
                    TransactionInfo transactionInfo = eMoneyData.getTransactionInfo();

                    String maskedPan = transactionInfo.mMaskedPan;
                    if (!TextUtils.isEmpty(maskedPan)) {
                        pDetails = pDetails + "\n";

                        String cardType = transactionInfo.mCardType;
                        if (!TextUtils.isEmpty(cardType)) {
                            pDetails = pDetails + cardType.toUpperCase() + " ";
                        }

                        // The PAN is passed through the FACTA masking helper before it is shown,
                        // both in this branch and the next.
                        String maskedCardNumber = TransactionReceiptData.factaCompliantMaskedCardNumber(maskedPan);
                        pDetails = pDetails + maskedCardNumber;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String maskedPan = getMaskedPan();
                if (!TextUtils.isEmpty(maskedPan)) {
                    pDetails = pDetails + "\n";
                    String cardType = getCardType();
                    if (!TextUtils.isEmpty(cardType)) {
                        pDetails = pDetails + cardType.toUpperCase() + " ";
                    }

                    String maskedCardNumber = TransactionReceiptData.factaCompliantMaskedCardNumber(maskedPan);
                    pDetails = pDetails + maskedCardNumber;
                }
            }
        }

        if (paymentMethodId == PaymentMethod.Type.ChargeToRoom.getId()) {
            String rezNum = getReservationNumber();
            String client = getReservationClientName();
            if (!TextUtils.isEmpty(rezNum)) {
                pDetails += String.format("\nRez #%s", rezNum);
            }
            if (!TextUtils.isEmpty(client)) {
                pDetails += String.format("\n%s", client);
            }
        }

        if (paymentMethodId == PaymentMethod.Type.Custom.getId()
                && !TextUtils.isEmpty(externalTransactionData)) {
            try {
                // A raincheck is recognized only when the company has rainchecks enabled and its
                // raincheck custom method id equals this payment's custom method id; any other
                // code is labelled as a card code.
                String code = new JSONObject(externalTransactionData).optString(CODE, "");
                if (!TextUtils.isEmpty(code)) {
                    DBCompany company = DBCompany.currentCompany();
                    if (company != null
                            && company.isRaincheckEnabled
                            && company.raincheckCustomPaymentMethodId != null
                            && company.raincheckCustomPaymentMethodId.equals(customPaymentMethodId)) {
                        pDetails += String.format("\n%s: %s", LocalizationManager.getString(R.string.rain_check_number), code);
                    } else {
                        pDetails = String.format("\n%s: %s", LocalizationManager.getString(R.string.card_code), code);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (paymentMethodId == PaymentMethod.Type.CreditLoan.getId()) {
            pDetails += String.format("\nAccount number: %s", maskedCardNumber);
            pDetails += String.format("\nAccount reference ID: %s", captureTransactionId);
            pDetails += String.format("\nTransaction ID: %s", authorizationTransactionId);
        }

        // Prints "Change: X out of Y", where Y adds the payment, the overpayment and the change;
        // for payment 17.50, overpayment 0 and change 2.50 the total shown is 20.00. X is rounded
        // by the company currency's cash rule when a currency is available.
        if (paymentMethodId == PaymentMethod.Type.Cash.getId() && getChange() > 0) {
            DBCompany company = DBCompany.currentCompany();
            DBCurrency currency = company != null ? company.getCurrency() : null;
            double changed = currency != null ? currency.roundCash(getChange()) : getChange();
            pDetails += String.format("\n%s: %s %s %s",
                    LocalizationManager.getString(R.string.change),
                    Money.formatCurrency(changed),
                    LocalizationManager.getString(R.string.change_out_of),
                    Money.formatCurrency(paymentAmount + overPaymentAmount + getChange()));
        }

        List<JsonField> fields = new ArrayList<JsonField>();
        if (paymentMethodId == PaymentMethod.Type.GiftCard.getId()) {
            HashMap<String, Object> dataMap = getExternalTransactionDataMap();
            String giftCardType = GiftCardPaymentInfo.getType(dataMap);

            // House-account gift cards skip the code and remaining-balance lines; the remaining
            // keys are shown for every gift card when present in the JSON.
            if (!GiftCardPaymentInfo.GiftCardPaymentType.houseAccount.equals(giftCardType)) {
                fields.add(new JsonField(CODE, R.string.empty));
                fields.add(new JsonField(REMAINING_BALANCE, R.string.payment_remaining, true));
            }

            fields.add(new JsonField(AUTHORIZATION_CODE, R.string.payment_auth_code));
            fields.add(new JsonField(APPROVED, R.string.payment_approved));
            fields.add(new JsonField(WORLD_GIFT_REMAINING_BALANCE, R.string.payment_remaining, true));
            fields.add(new JsonField(WORLD_GIFT_BALANCE_AMOUNT, R.string.gift_card_balance, true));
            fields.add(new JsonField(REWARD_CASH_BALANCE, R.string.payment_reward_cash_balance, true));

            fields.add(new JsonField(CUSTOM_RECEIPT_MESSAGES, R.string.empty));
            fields.add(new JsonField(RECEIPT_DATA, R.string.empty));
        }

        if (paymentMethodId == PaymentMethod.Type.RewardPoints.getId()){
            fields.add(new JsonField(AUTHORIZATION_CODE, R.string.payment_auth_code));
            fields.add(new JsonField(APPROVED, R.string.payment_approved));
            fields.add(new JsonField(VOIDED_POINTS, R.string.payment_voided_points));
            fields.add(new JsonField(VOIDED_AMOUNT, R.string.payment_voided_amount, true));

            // For a voided reward-points payment, only the authorization, approval and
            // voided-points lines are listed.
            if(!isVoid) {
                fields.add(new JsonField(REMAINING_BALANCE, R.string.payment_remaining, true));
                fields.add(new JsonField(REWARD_TOTAL_POINTS, R.string.payment_points_balance, false));
                fields.add(new JsonField(REWARD_CASH_BALANCE, R.string.payment_reward_cash_balance, true));
                fields.add(new JsonField(COUPON_USED, R.string.payment_coupon_used));
                fields.add(new JsonField(CUSTOM_RECEIPT_MESSAGES, R.string.empty));
            }
        }

        pDetails += extractFieldsDescrFromJson(fields, externalTransactionData);

        return pDetails.trim();
    }

    /**
     * Walks the requested fields in order and emits "\nTitle: value" for each non-empty value.
     * Invalid or empty JSON yields an empty string. A value that is itself JSON is searched
     * recursively with the same field list, which is how nested ReceiptData or
     * CustomReceiptMessages content is reached.
     */
    private String extractFieldsDescrFromJson(List<JsonField> fields, String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }

        JSONObject data;
        try {
            data = new JSONObject(jsonData);
        } catch (JSONException e) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (JsonField field : fields) {
            String fieldName = field.fieldName;
            String propValue = data.optString(fieldName);

            // The literal text "null" is skipped as well, since optString can return it for a JSON
            // null.
            if (TextUtils.isEmpty(propValue) || propValue.equals("null")) {
                continue;
            }

            if (JsonParser.isJson(propValue)) {
                stringBuilder.append(extractFieldsDescrFromJson(fields, propValue));
                continue;
            }

            String propTitle = LocalizationManager.getString(field.fieldTitleResId);
            // Fields whose label resource is empty print the value alone, without a colon.
            String divider = TextUtils.isEmpty(propTitle) ? "" : ": ";
            // Money fields that do not parse as numbers are printed unchanged.
            if (field.isMoney) {
                try {
                    double value = Double.parseDouble(propValue);
                    propValue = Money.formatCurrency(value);
                } catch (Exception e) {
                    // do nothing
                }
            }

            // Gift card codes are masked the same way as card numbers.
            if (fieldName.equals(CODE)) {
                propValue = TransactionReceiptData.factaCompliantMaskedCardNumber(propValue);
            }

            stringBuilder.append(String.format("\n%s%s%s", propTitle, divider, propValue));
        }

        return stringBuilder.toString();
    }

    public PaymentMethod.Type getPaymentType() {
        return PaymentMethod.Type.getById(paymentMethodId);
    }

    /**
     * Resolution order: cached value, then custom method id (requires the order), then the device
     * payment method id from custom attributes, then an eMoney API payment mapped to the
     * card-token method, and finally the method for the plain type. When the order is missing,
     * null is returned without caching, so a later call can try again.
     */
    public PaymentMethod getPaymentMethod() {
        if (mPaymentMethod != null) return mPaymentMethod;

        // if custom payment method - get it by custom payment method ID
        if (this.customPaymentMethodId != null) {
            DBOrder order = getOrder();
            if (order == null) {
                return null;
            }

            mPaymentMethod = PaymentMethod.getCustomPaymentMethodWithId(customPaymentMethodId, order);
            return mPaymentMethod;
        }

        PaymentCustomAttributes customAttributes = getCustomAttributes();
        int devicePaymentMethodId = customAttributes.devicePaymentMethodId;
        if (devicePaymentMethodId != 0) {
            mPaymentMethod = PaymentMethod.getPaymentMethodWithId(devicePaymentMethodId);
            return mPaymentMethod;
        }

        PaymentMethod.Type type = getPaymentType();
        if (type == PaymentMethod.Type.CreditCard) {
            DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(creditCardProviderId);
            if (merchantType == DBCompany.MerchantType.Emoney) {
                try {
                    JSONObject paymentData = new JSONObject(this.externalTransactionData);
                    // The api_payment flag is read only for eMoney credit cards; invalid JSON is
                    // logged and resolution falls through to the type lookup.
                    if (paymentData.optBoolean("api_payment", false)) {
                        mPaymentMethod = PaymentMethod.getPaymentMethodWithId(PaymentMethod.CREDITCARD_TOKEN_ID);
                        return mPaymentMethod;
                    }
                } catch (JSONException e) {
                    LogManager.log(e);
                }
            }
        }

        mPaymentMethod = PaymentMethod.getPaymentMethodWithType(type);
        return mPaymentMethod;
    }

    /**
     * Copies every identifier from the chosen method into the payment, including
     * devicePaymentMethodId in the parsed attributes; that id reaches the customAttributes column
     * only when saveWithRelations runs.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
        paymentDescription = paymentMethod.getName();
        paymentMethodId = paymentMethod.type.getId();
        creditCardProviderId = paymentMethod.getMerchantProviderId();
        customPaymentMethodId = paymentMethod.getCustomId();
        getCustomAttributes().devicePaymentMethodId = paymentMethod.getId();
    }

    /**
     * The customer copy uses the customer receipt text; the merchant copy and the credit card slip
     * both use the merchant text. Each non-empty part is prefixed with a line break.
     */
    public String getCreditCardReceiptHtml(ReceiptSettings.ReceiptType receiptType) {

        String html = "";

        if (receiptType == ReceiptSettings.ReceiptType.CUSTOMER_COPY) {
            String customerReceipt = getCustomerReceipt();
            if (!TextUtils.isEmpty(customerReceipt)) {
                html += "<br/>" + customerReceipt;
            }
        }

        if (receiptType == ReceiptSettings.ReceiptType.MERCHANT_COPY || receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            String merchantReceipt = getMerchantReceipt();
            if (!TextUtils.isEmpty(merchantReceipt)) {
                html += "<br/>" + merchantReceipt;
            }
        }

        return html;
    }

    /**
     * Transaction details supplied by a terminal, or rebuilt from stored fields; while set,
     * getTipAmount reads its tip instead of the tipAmount column.
     */
    private TransactionInfo mPaymentTransactionInfo;

    /**
     * Built lazily only for terminal-based payments from the stored ids and the transaction map;
     * other payments get null unless a value was set explicitly.
     */
    public TransactionInfo getPaymentTransactionInfo() {
        if (mPaymentTransactionInfo == null && isTerminalBased()) {
            mPaymentTransactionInfo = new TransactionInfo();
            mPaymentTransactionInfo.mTransactionId = authorizationTransactionId;
            mPaymentTransactionInfo.mAuthorizationCode = authorizationTransactionCode;
            mPaymentTransactionInfo.mMaskedPan = getMaskedPan();
            mPaymentTransactionInfo.mCardType = getCardType();
        }

        return mPaymentTransactionInfo;
    }

    /**
     * Copies the terminal result into the persisted columns. maskedCardNumber is stored as the
     * card type, a colon, then the masked PAN or an empty string. externalTransactionData is
     * regenerated from the info, and the map cache is replaced with the info's own map.
     */
    public void setPaymentTransactionInfo(TransactionInfo transactionInfo) {
        this.mPaymentTransactionInfo = transactionInfo;
        this.authorizationTransactionId = transactionInfo.mTransactionId;
        this.authorizationTransactionCode = transactionInfo.mAuthorizationCode;
        this.maskedCardNumber = transactionInfo.getCardType() + ":" + (transactionInfo.mMaskedPan != null ? transactionInfo.mMaskedPan : "");
        this.externalTransactionData = externalTransactionDataFromTransactionInfo(transactionInfo);
        this.signature = transactionInfo.getSignature();
        this.isOffline = transactionInfo.mIsOffline;
    }

    /**
     * Both helpers read from the lazily parsed transaction map and return null when the key is
     * absent.
     */
    private String getMaskedPan() {
        HashMap<String, Object> dataMap = getExternalTransactionDataMap();
        return (String)dataMap.get(TransactionInfo.MASKED_PAN_KEY);
    }

    private String getCardType() {
        HashMap<String, Object> dataMap = getExternalTransactionDataMap();
        return (String)dataMap.get(TransactionInfo.CARD_TYPE_KEY);
    }

    private String getCustomerReceipt() {
        return getReceipt(false, TransactionInfo.CUSTOMER_RECEIPT_KEY);
    }

    private String getMerchantReceipt() {
        return getReceipt(true, TransactionInfo.MERCHANT_RECEIPT_KEY);
    }

    /**
     * Chooses the receipt source by provider. eMoney and Tsys build HTML from their own
     * transaction data plus the stored signature. Every other provider first tries a ReceiptData
     * JSON object and then falls back to preformatted text stored under the given key. Any failure
     * yields an empty string.
     */
    private String getReceipt(boolean isMerchant, String saleReceiptField) {
        DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(this.creditCardProviderId);
        switch (merchantType) {
            case Emoney:
                try {
                    EMoneyReceiptData eMoneyReceiptData = new EMoneyReceiptData();
                    eMoneyReceiptData.setEMoneyTransactionDetails(new JSONObject(this.externalTransactionData));
                    eMoneyReceiptData.setSignature(signature);
                    return eMoneyReceiptData.getPreformattedHtmlReceipt(isMerchant);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Tsys:
                TsysReceiptData tsysReceiptData = new TsysReceiptData();
                tsysReceiptData.setTsysTransactionDetails(this.externalTransactionData);
                tsysReceiptData.setSignature(signature);
                return tsysReceiptData.getPreformattedHtmlReceipt(isMerchant);
            default:
                // Use ReceiptData for receipt building
                Object receiptDataObj = getExternalTransactionDataMap().get(RECEIPT_DATA);
                if (receiptDataObj != null){
                    try {
                        TransactionReceiptData transactionReceiptData = new Gson().fromJson((String)receiptDataObj, TransactionReceiptData.class);
                        // A ReceiptData value that deserializes to null falls through to the plain
                        // receipt field; a deserialization exception returns an empty string
                        // instead.
                        if (transactionReceiptData != null) return transactionReceiptData.getPreformattedHtmlReceipt(isMerchant);
                    } catch (Exception x) {
                        return "";
                    }
                }
                Object customerReceiptObj = getExternalTransactionDataMap().get(saleReceiptField);
                if (customerReceiptObj != null) return (String)customerReceiptObj;
                break;
        }

        return "";
    }

    /**
     * An explicit webPaymentTypeId in custom attributes wins. Otherwise reward points map to
     * SynergyRewardPoints or RewardPoints depending on the device payment method id, store credit
     * maps to StoreCredit, and every other type gives null, which cancel treats as nothing to
     * cancel remotely.
     */
    public WebPaymentTask.WebPaymentType getWebPaymentType() {
        PaymentCustomAttributes customAttributes = getCustomAttributes();
        if (customAttributes.webPaymentTypeId != 0) {
            return WebPaymentTask.WebPaymentType.typeWithValue(customAttributes.webPaymentTypeId);
        }

        PaymentMethod.Type paymentType = getPaymentType();
        if (paymentType == null) return null;

        switch (paymentType) {
            case RewardPoints:
                int devicePaymentMethodId = customAttributes.devicePaymentMethodId;
                if (devicePaymentMethodId == PaymentMethod.REWARDPOINTS_SYNERGY_ID) {
                    return WebPaymentTask.WebPaymentType.SynergyRewardPoints;
                }
                return WebPaymentTask.WebPaymentType.RewardPoints;
            case StoreCredit: return WebPaymentTask.WebPaymentType.StoreCredit;
        }

        return null;
    }

    /**
     * Parsed once and cached. A null or invalid JSON string leaves an empty map that stays cached,
     * so code that changes externalTransactionData must reset the cache through
     * setExternalTransactionDataMap(null). Every value is stored as its string form from
     * optString, including nested objects, which become JSON text.
     */
    public HashMap<String, Object> getExternalTransactionDataMap() {
        if (mExternalTransactionDataMap == null) {
            mExternalTransactionDataMap = new HashMap<>();
            if (externalTransactionData == null) {
                return mExternalTransactionDataMap;
            }

            JSONObject data;
            try {
                data = new JSONObject(externalTransactionData);
            } catch (JSONException e) {
                return mExternalTransactionDataMap;
            }

            Iterator<String> iterator = data.keys();

            while (iterator.hasNext())
            {
                String key = iterator.next();
                String value = data.optString(key);
                mExternalTransactionDataMap.put(key, value);
            }
        }
        return mExternalTransactionDataMap;
    }

    public double getTipAmount() {
        if (mPaymentTransactionInfo != null) {
            return mPaymentTransactionInfo.mTipAmount;
        }
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public boolean isVoid() {
        return isVoid;
    }

    public void setIsVoid(boolean isVoid) {
        this.isVoid = isVoid;
    }

    /**
     * Before saving, the parsed custom attributes are serialized back into their column and the
     * cache is dropped, so edits made through getCustomAttributes persist; the transaction info's
     * void flag is cleared first.
     */
    @Override
    public boolean saveWithRelations() {
        if (mPaymentTransactionInfo != null)
            mPaymentTransactionInfo.isVoid = false;

        if (mParsedCustomAttributes != null) {
            customAttributes =  mParsedCustomAttributes.toJson();
        }
        mParsedCustomAttributes = null;

        return super.saveWithRelations();
    }

    /**
     * A null info clears both the cached map and the stored JSON; otherwise the info's map becomes
     * the cache and its JSON form is returned for storage.
     */
    private String externalTransactionDataFromTransactionInfo(TransactionInfo transactionInfo) {
        if (transactionInfo == null) {
            setExternalTransactionDataMap(null);
            return null;
        }
        HashMap<String, Object> dataMap = transactionInfo.toHashMap();
        setExternalTransactionDataMap(dataMap);
        JSONObject dataObject = new JSONObject(dataMap);

        return dataObject.toString();
    }

    /**
     * Updates the cached map in place and re-serializes it, so other keys already present are
     * kept. For cash, "cash" is the amount tendered: paymentAmount 17.50 with change 2.50 stores
     * 20.00, and "change" stores 2.50. serviceDiscountChange is written for every payment type.
     */
    private String externalTransactionDataForCashPayment() {
        HashMap<String, Object> dataMap = getExternalTransactionDataMap();
        if (getPaymentType() == PaymentMethod.Type.Cash) {
            dataMap.put("cash", Money.formatDecimal(paymentAmount + mChange));
            dataMap.put("change", Money.formatDecimal(mChange));
        }
        dataMap.put("serviceDiscountChange", Money.formatDecimal(mServiceDiscountChange));
        setExternalTransactionDataMap(dataMap);

        JSONObject dataObject = new JSONObject(dataMap);

        return dataObject.toString();
    }

    private String getReservationNumber() {
        HashMap<String, Object> dataMap =  getExternalTransactionDataMap();

        return (String) dataMap.get("rezNumber");
    }

    private String getReservationClientName() {
        HashMap<String, Object> dataMap =  getExternalTransactionDataMap();

        return (String) dataMap.get("clientName");
    }

    private List<DBCashMachineTransaction> mCashMachineTransaction;
    /**
     * Finds cash-machine transactions linked by mobile id, or by server id once the payment has
     * one, and caches the result; a null query result becomes an empty list. The cache is not
     * refreshed automatically.
     */
    public List<DBCashMachineTransaction> getCashMachineTransactions() {
        if (mCashMachineTransaction != null) return mCashMachineTransaction;

        String leftSideCondition = id != null  ? "paymentId = " + id.toString() + " OR " : "";
        mCashMachineTransaction = new Select()
                .from(DBCashMachineTransaction.class)
                .where(leftSideCondition + "paymentMobileId = ?", mobileId)
                .execute();

        if (mCashMachineTransaction == null) {
            mCashMachineTransaction = new ArrayList<>();
        }

        return mCashMachineTransaction;
    }

    private List<DBTip> mTips;

    /**
     * Same lookup as getCashMachineTransactions but for tips, adding the server-id condition only
     * when an id exists; reloadTips drops the cache so the next call queries again.
     */
    public List<DBTip> getTips() {
        if (mTips != null) return mTips;

        From relatedItemsQuery = new Select().from(DBTip.class).where("paymentMobileId = ?", mobileId);
        if (id != null) {
            relatedItemsQuery.or("paymentId = ?", id);
        }
        mTips = relatedItemsQuery.execute();

        return mTips;
    }

    public void reloadTips() {
        mTips = null;
    }

    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        for (DBCashMachineTransaction cashMachineTransaction : getCashMachineTransactions()) {
            cashMachineTransaction.paymentId = id;
            cashMachineTransaction.paymentMobileId = mobileId;
            cashMachineTransaction.saveWithoutRelations();
        }
        for (DBTip tip : getTips()) {
            tip.paymentId = id;
            tip.paymentMobileId = mobileId;
            tip.saveWithoutRelations();
        }
    }

    /**
     * Cancels the payment through the web service when it has a web payment type. With no order
     * the method returns without calling the callback; with no web payment type it reports success
     * with null.
     */
    public void cancel(final Callback resultCallback) {
        DBOrder order = getOrder();
        if (order == null) return;

        WebPaymentTask.WebPaymentType paymentType = getWebPaymentType();

        if (paymentType == null) {
            resultCallback.onSuccess(null);
                return;
        }

        Map<String, Object> paymentObj = new HashMap<>();
        paymentObj.put("data", externalTransactionData);

        double amount = getApprovedAmount();

        // Synergy reward points and Synergy gift cards are treated as deposits; for other types, a
        // negative order total marks the cancellation as a gift-card deposit void.
        boolean deposit = paymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints
                || paymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;
        boolean voidGiftCardDeposit = !deposit && order.total < 0;

        CancelWebPaymentTask cancelTask = new CancelWebPaymentTask(paymentType, this, order.customerId, amount, voidGiftCardDeposit, paymentObj, new CancelWebPaymentTask.CancelWebPaymentCompletionListener() {
            @Override
            public void onCancelWebPaymentCompleted(boolean success, String error, DBPayment payment, CancelWebPaymentTask.CancelWebPaymentResponse response) {
                // On success the stored JSON is replaced by the server's transaction data, and the
                // map cache is cleared first so it is rebuilt from the new text.
                if (success) {
                    setExternalTransactionDataMap(null);
                    externalTransactionData = response.transactionData;
                    resultCallback.onSuccess(response);
                } else {
                    resultCallback.onError(new Exception(error));
                }
            }
        });
        cancelTask.execute();
    }

    /**
     * Returns a new modifiable list holding only this payment.
     */
    public List<DBPayment> getPaymentsGroup() {
        return new ArrayList<>(Collections.singleton(this));
    }

    /**
     * Any known payment type except reward points counts toward loyalty; an unknown type does not.
     */
    boolean isLoyaltyEligible() {
        PaymentMethod.Type paymentType = getPaymentType();
        return paymentType != null && paymentType != PaymentMethod.Type.RewardPoints;
    }

    /**
     * Small JSON-serializable record for a payment still being processed; fromJson logs the error
     * and returns null when parsing fails.
     */
    public static class PaymentInProgressInfo {
        public Long originalPaymentMid;
        public double amount;
        public int paymentMethodTypeId;
        public boolean isVoid;

        public static PaymentInProgressInfo fromJson(String json) {
            PaymentInProgressInfo paymentInfo = null;
            try {
                paymentInfo = JsonParser.fromJson(json, PaymentInProgressInfo.class);
            } catch (Exception e) {
                LogManager.log("Failed to create PaymentInProgressInfo from json: %s. Exception: %s", json, e.getMessage());
            }
            return paymentInfo;
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    /**
     * Describes gift card payment data; getType reads the "type" entry of the transaction map,
     * which getMethodName and getPaymentDetails compare with houseAccount.
     */
    public static class GiftCardPaymentInfo {
        public int id;
        public String code;
        public Integer logId;
        public double remainingBalance;
        public String type;

        public static class GiftCardPaymentType {
            public static final String levelUp = "levelUp";
            public static final String external = "external";
            public static final String houseAccount = "houseaccount";
            public static final String iConnect = "iconnect";
            public static final String givex = "givex";
        }

        public static final String TYPE_NODE = "type";

        public static String getType(HashMap<String, Object> dataMap) {
            return (String) dataMap.get(TYPE_NODE);
        }
    }

    public boolean isLevelUp() {
        // Objects.equals keeps a null provider id from throwing and treats it as not LevelUp.
        return Objects.equals(creditCardProviderId, DBLevelUpPayment.PROVIDER_ID);
    }

    /**
     * Payment types for cards processed outside the app. The ids for shared brands match
     * CreditCardType (Amex 1, Diners 6, Discover 7, MasterCard 14, Visa 19); LevelUp uses 30 and
     * is marked unavailable, so getAllAvailable leaves it out.
     */
    public enum OutsidePaymentType {
        Other(R.string.outside_payment_other, 0),
        Amex(R.string.outside_payment_amex, 1),
        Diners(R.string.outside_payment_dc, 6),
        Discover(R.string.outside_payment_discover, 7),
        MasterCard(R.string.outside_payment_mc, 14),
        Visa(R.string.outside_payment_visa, 19),
        LevelUp(R.string.levelup_payment_payment, 30, false);

        public final int id;
        public final boolean isAvailable;
        private String mTitle;

        @Override
        public String toString() {
            return mTitle;
        }

        OutsidePaymentType(int titleId, int id){
            this(titleId, id, true);
        }

        /**
         * The title string is resolved once, when the enum is first loaded, and toString returns
         * that stored text afterwards.
         */
        OutsidePaymentType(int titleId, int id, boolean isAvailable) {
            this.id = id;
            this.mTitle = LocalizationManager.getString(titleId);
            this.isAvailable = isAvailable;
        }

        /**
         * Linear search by id; an id that no constant uses returns null.
         */
        public static OutsidePaymentType fromId(int id) {
            for (OutsidePaymentType value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }

        public static List<OutsidePaymentType> getAllAvailable() {
            return ListHelper.filter(Arrays.asList(OutsidePaymentType.values()), new ListHelper.ItemDelegate<OutsidePaymentType, Boolean>() {
                @Override
                public Boolean getItem(OutsidePaymentType item) {
                    return item.isAvailable;
                }
            });
        }
    }

    public enum CreditCardType {
        Other(0, "Other"),
        AmericanExpress(1, "American Express"),
        CarteAurore(2, "Carte Aurore"),
        CartesBancaires(3, "Cartes Bancaires"),
        CitibankFinancial(4, "Citibank Financial"),
        Dankort(5, "Dankort"),
        DinersClub(6, "Diners Club"),
        Discover(7, "Discover"),
        Electron(8, "Electron"),
        Finax(9, "Finax"),
        JCB(10, "JCB"),
        Kopkort(11, "Kopkort"),
        LaserCard(12, "LaserCard"),
        Maestro(13, "Maestro"),
        MasterCard(14, "MasterCard"),
        PrivateLabel(15, "Private Label"),
        RevolutionCard(16, "Revolution Card"),
        Solo(17, "Solo"),
        UnbrandedATM(18, "Unbranded ATM"),
        Visa(19, "Visa")
        ;

        public final int id;
        public final String title;

        @Override
        public String toString() {
            return title;
        }

        CreditCardType(int id, String title){
            this.id = id;
            this.title = title;
        }

        /**
         * Linear search by id; an unknown id returns null rather than Other.
         */
        public static CreditCardType fromId(int id) {
            for (CreditCardType value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Matches exact upper-case brand names and codes, so "visa" in lower case falls to Other,
         * as does any unlisted name. A null argument throws NullPointerException because switching
         * on a String dereferences it.
         */
        public static CreditCardType fromString(String type) {
            switch (type) {
                case "VISA":
                case "VISAFLEET":
                case "V":
                    return Visa;
                case "MASTERCARD":
                case "MC":
                case "M":
                    return MasterCard;
                case "AMERICANEXPRESS":
                case "AMEX":
                case "X":
                    return AmericanExpress;
                case "DISC":
                case "DISCOVER":
                case "R":
                    return Discover;
                case "DINERSCLUB":
                    return DinersClub;
                case "MAESTRO":
                    return Maestro;
                default:
                    return Other;
            }
        }
    }

}
