/*
 * Builds an unsaved stored-card record from a card payment's JSON transaction data, so the
 * processor token can be charged again later. The order overload only unwraps the order's customer
 * and delegates. The customer overload parses the JSON, requires a non-empty token, and copies the
 * customer's two ids, the merchant type's provider id and the card details into a new instance.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.isskit.DB.SyncableEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored card of a customer: the processor's token with the masked number, for charging later.
 */
@Table(name = "DBCreditCardToken", id = "_id")
public class DBCreditCardToken extends SyncableEntity {

    @Column(index = true)
    public Integer customerId;

    @Column(index = true)
    public Long customerMobileId;

    @Column
    public Integer creditCardProviderId;

    @Column
    public String token;

    @Column
    public String maskedCard;

    @Column
    public String cardType;

    @Column
    public String expDate;

    /**
     * The token of the order's customer from a card transaction's data, or null when the order has
     * no customer or the transaction carries no token.
     */
    public static DBCreditCardToken extract(DBOrder order, DBCompany.MerchantType merchantType, String transactionData) {
        return order == null ? null : extract(order.getCustomer(), merchantType, transactionData);
    }

    /**
     * Returns null for a missing customer, empty data or text that is not a JSON object, so
     * callers need only one null check. Nothing is saved here.
     */
    public static DBCreditCardToken extract(DBCustomer customer, DBCompany.MerchantType merchantType, String transactionData) {
        if (customer == null || TextUtils.isEmpty(transactionData)) {
            return null;
        }
        JSONObject data;
        try {
            data = new JSONObject(transactionData);
        } catch (JSONException e) {
            return null;
        }
        // optString gives an empty string for a missing key, so a transaction without a token
        // yields null rather than a tokenless record. The card fields below also stay empty
        // strings rather than null when absent.
        String token = data.optString(TransactionInfo.TOKEN_KEY);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        DBCreditCardToken creditCardToken = new DBCreditCardToken();
        creditCardToken.customerId = customer.id;
        creditCardToken.customerMobileId = customer.mobileId;
        creditCardToken.creditCardProviderId = merchantType.getProviderId();
        creditCardToken.token = token;
        creditCardToken.maskedCard = data.optString(TransactionInfo.MASKED_PAN_KEY);
        creditCardToken.cardType = data.optString(TransactionInfo.CARD_TYPE_KEY);
        creditCardToken.expDate = data.optString(TransactionInfo.EXPDATE_KEY);
        return creditCardToken;
    }

    @Override
    public String toString() {
        // Rows loaded with null fields print the word null for that part.
        return cardType + " " + maskedCard;
    }
}
