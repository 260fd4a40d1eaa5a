/*
 * Models a stored gift card or house account with its code, amounts, owner details and validation
 * or processing flags. Static helpers turn raw card-reader input into a bare numeric code. Server
 * work runs through two tasks: GiftCardOperationTask sends the code and params, and
 * HouseAccountTask needs the server id. Ids received from the server are moved into serverId on
 * mapping, and getServerId falls back to id when serverId is absent.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@Table(id = "_id", name = "DBGiftCard")
public class DBGiftCard extends SyncableEntity {
    /**
     * Code length bounds; MIN_CARD_DIGITS gates containsPatternMarkers and MAX_CARD_DIGITS is the
     * length for one chain's plain-digit format.
     */
    public static final int MAX_CARD_DIGITS = 20;
    public static final int MIN_CARD_DIGITS = 10;

    /**
     * Stored by ordinal in the type column, so reordering these constants changes the meaning of
     * saved rows.
     */
    public enum Type {
        GiftCard,
        HouseAccount,
        Custom,
    }

    @Column
    public boolean allowMultipleUsage;

    @Column
    public Integer type;

    @Column
    public Date expirationDate;

    @Column
    public String giftCardCode;

    @Column
    public String name;

    @Column
    public String email;

    @Column
    public double amount;

    @Column
    public double remainingAmount;

    @Column
    public Long orderItemMobileId;

    @Column
    public Integer customPaymentMethodId;

    @Column
    public Date createdDate;

    @Column
    public String by;

    @Column
    public Integer companyId;

    /**
     * Server-side id, kept apart from id by mapPropertyValuesFromJSON.
     */
    @Column
    public Integer serverId;

    /**
     * Set once the code has been validated; isValidated() also passes when validation isn't
     * required.
     */
    @Column
    public boolean isValidated = false;

    @Column
    public boolean isProcessed = false;

    public static String maskCode(String code) {
        return TransactionReceiptData.maskedString(code, "x", 4, 8);
    }

    /**
     * Checks whether input looks like raw reader output rather than a typed code. For example,
     * ";1234567890?" has 12 characters and contains ';', so it returns true, while anything under
     * 10 characters returns false.
     */
    public static boolean containsPatternMarkers(String code) {
        if (code.length() < MIN_CARD_DIGITS) {
            return false;
        }

        return code.contains("%")
                || code.contains("?")
                || code.contains(";")
                || (DBCompany.getCurrentChain() == DBCompany.Chain.MUDBAY && code.length() == MAX_CARD_DIGITS);
    }

    /**
     * Tries each reader format in order and returns group 1 of the first pattern found anywhere in
     * the input, or "" if none match.
     */
    public static String findCodeInSwiperPattern(String code) {
        if (TextUtils.isEmpty(code)) return "";

        // Only the length is logged, so the card data itself does not reach the log.
        LogManager.log("GC code to find patterns, length: %d", code.length());

        List<String> patterns = new ArrayList<>();
        patterns.add(";(\\d+)\\?");
        patterns.add(";(\\d+)=(\\d+)\\?");
        patterns.add("^%B(\\d+)\\^CARD/GIFT\\^(\\d+)\\?");
        patterns.add("\\%(\\d+)\\?");
        patterns.add("%B(\\d+)\\^\\?");
        patterns.add("%B(\\d+)\\^\\^(\\d+)\\?");
        //MudBay
        if (DBCompany.getCurrentChain() == DBCompany.Chain.MUDBAY) {
            // first 10 of 20 digits
            patterns.add("^(\\d{10})\\d{10}$");
        }

        // Order matters because earlier patterns win. ";6012345678=2512?" fails the first pattern,
        // since '=' follows the digits instead of '?', and the second pattern then returns
        // 6012345678.
        for (String pattern : patterns) {
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(code);
            if (matcher.find()) {
                //Number
                return matcher.group(1);
            }
        }

        return "";
    }

    /**
     * Prefers a code extracted from a reader pattern; otherwise it keeps only the digits, so
     * "1234-5678 90" becomes "1234567890", and null or empty input gives "".
     */
    public static String cleanCode(String code) {
        if (TextUtils.isEmpty(code)) return "";

        String swiperCode = findCodeInSwiperPattern(code);
        if (!TextUtils.isEmpty(swiperCode)) {
            return swiperCode;
        }

        return code.replaceAll("[\\D]", "");
    }

    /**
     * House accounts are the prepaid accounts; the stored ordinal is compared with HouseAccount's
     * ordinal.
     */
    public static boolean isPrepaidAccount(DBGiftCard giftCard) {
        return giftCard != null && giftCard.type == Type.HouseAccount.ordinal();
    }

    /**
     * Validation applies only to non-house-account cards when the current company's gift card
     * provider supports code validation; with no current company, none is required.
     */
    public boolean isValidationRequired() {
        DBCompany company = DBCompany.currentCompany();
        return !isPrepaidAccount(this) && (company != null && company.getGiftCardProvider().isCodeValidationSupported());
    }

    public boolean isValidated() {
        return isValidated || !isValidationRequired();
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(boolean isGcProcessed) {
        this.isProcessed = isGcProcessed;
    }

    /**
     * Sets the defaults every constructor shares: type GiftCard, creation time now, the current
     * user's email as by, and the session's company id.
     */
    public DBGiftCard() {
        super();

        DBEmployee currentUser = DBEmployee.getCurrentUser();

        // The random code is assigned only when the company setting asks for it, and the
        // two-argument constructor overwrites it.
        if (DBCompany.shouldAutoGenerateGCCode()) {
            giftCardCode = String.valueOf(getRandomNumber());
        }

        type = Type.GiftCard.ordinal();
        createdDate = DateUtil.sqlNow();
        by = currentUser != null ? currentUser.email : null;
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * A new card starts fully unspent, so the remaining amount equals the amount.
     */
    public DBGiftCard(double amount) {
        this();

        this.amount = amount;
        this.remainingAmount = amount;
    }

    public DBGiftCard(double amount, String giftCardCode) {
        this(amount);

        this.giftCardCode = giftCardCode;
    }

    /**
     * Copies by serializing the source to its map form and mapping it back as JSON, so any id in
     * that data ends up in serverId through the override below. If mapping fails, the copy keeps
     * the defaults and the failure is only logged.
     */
    public DBGiftCard(DBGiftCard giftCard) {
        this();
        try {
            JSONObject dataProperties = new JSONObject(giftCard.toMapRepresentation());
            mapPropertyValuesFromJSON(dataProperties);
        } catch (Exception e) {
            LogManager.log("Failed to copy gift card: %s", giftCard);
        }
    }

    /**
     * Builds a negative-amount record for the same card; an original amount of 25 or -25 both give
     * -25.
     */
    public static DBGiftCard createRefundGiftCard(DBGiftCard originalGiftCard) {
        DBGiftCard refundGiftCard = new DBGiftCard(-Math.abs(originalGiftCard.amount), originalGiftCard.giftCardCode);
        // Overrides the remaining amount that the constructor set to the negative amount, keeping
        // the original card's balance.
        refundGiftCard.remainingAmount = originalGiftCard.remainingAmount;
        refundGiftCard.type = originalGiftCard.type;
        // getServerId falls back to the original's id when it has no serverId.
        refundGiftCard.serverId = originalGiftCard.getServerId();
        refundGiftCard.email = originalGiftCard.email;
        refundGiftCard.name = originalGiftCard.name;
        // Marked validated so isValidated() passes without another code validation.
        refundGiftCard.isValidated = true;
        return refundGiftCard;
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // The id from the server JSON is moved into serverId and id is cleared, so the server id
        // doesn't occupy the local id.
        super.mapPropertyValuesFromJSON(json);
        // Move the received id into serverId
        if (this.id != null) {
            this.serverId = this.id;
            this.id = null;
        }
    }

    public Integer getServerId() {
        return this.serverId == null ? this.id : this.serverId;
    }

    public void performOperation(GiftCardOperationTask.GiftCardOperation operation, final Callback callback) {
        performOperation(operation, null, callback);
    }

    /**
     * BalanceCheck sends only the code and any caller params. Other operations also send amount,
     * plus orderItemMobileId, name and email when present. The callback is invoked from the task's
     * success and error hooks.
     */
    public void performOperation(GiftCardOperationTask.GiftCardOperation operation, Map<String, Object> params, final Callback callback) {
        Map<String, Object> request = new HashMap<>();

        Map<String, Object> jsonParams = new HashMap<>();

        if (operation != GiftCardOperationTask.GiftCardOperation.BalanceCheck) {
            jsonParams.put(GiftCardOperationTask.PARAM_AMOUNT, amount);
            if (orderItemMobileId != null) {
                jsonParams.put(GiftCardOperationTask.PARAM_ORDER_ITEM_MOBILE_ID, orderItemMobileId);
            }
            if (!TextUtils.isEmpty(name)) {
                jsonParams.put(GiftCardOperationTask.PARAM_NAME, name);
            }
            if (!TextUtils.isEmpty(email)) {
                jsonParams.put(GiftCardOperationTask.PARAM_EMAIL, email);
            }
        }
        // Caller params are added last, so they replace any default key of the same name.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonParams.put(entry.getKey(), entry.getValue());
            }
        }
        request.put(GiftCardOperationTask.PARAM_CODE, giftCardCode);
        request.put(GiftCardOperationTask.PARAM_PARAMS, jsonParams);

        LogManager.log("Performing gift card operation %s with params: %s\n", operation.name(), request);
        GiftCardOperationTask task = new GiftCardOperationTask(operation, request) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                // The task's own handling of the response runs before the caller's callback.
                super.onReceivedValidJson(json);
                callback.onSuccess(json);
            }

            @Override
            protected void onError(Exception exceptionOccurred) {
                callback.onError(exceptionOccurred);
            }
        };

        task.execute();
    }

    /**
     * Runs a house account operation for the given amount, not the amount field, against the
     * server id; the task result is turned into the callback's success or error.
     */
    public void performAccountOperation(HouseAccountTask.AccountOperation operation, double amount, final Callback callback) {
        Integer accountId = getServerId();

        // Without a server id no task starts, and the callback gets an error at once.
        if (accountId == null) {
            callback.onError(new Exception("Gift card id is null"));
            return;
        }

        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        info.amount = amount;
        info.accountId = accountId;
        info.operation = operation.getValue();
        HouseAccountTask task = new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
            @Override
            public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(new Exception(errorMessage));
                }
            }
        });

        task.execute();
    }

    @Override
    public String toString() {
        return String.format("%s:serverId:%s:%s:%s", super.toString(), serverId, giftCardCode, amount);
    }
}
