/*
 * Holds the settings of one payment as plain mutable fields with no checks: in-progress info, a
 * transaction reference number, tip amount, currency code, and flags for storing tips separately
 * and for requesting a token. Unset values stay null, 0 or false.
 */
package com.velmeren.Devices;

import com.velmeren.DB.Models.DBPayment;

public class PaymentContext {
    public DBPayment.PaymentInProgressInfo getPaymentInProgressInfo() {
        return mPaymentInProgressInfo;
    }
    public void setPaymentInProgressInfo(DBPayment.PaymentInProgressInfo paymentInProgressInfo) {
        mPaymentInProgressInfo = paymentInProgressInfo;
    }
    public String getUserTransactionRefNum() {
        return userTransactionRefNum;
    }
    public void setUserTransactionRefNum(String ref) {
        this.userTransactionRefNum = ref;
    }

    /**
     * Any int is accepted, including zero and negative values; no units or rounding are applied
     * here.
     */
    public void setTipAmount(int tipAmount) {
        this.mTipAmount = tipAmount;
    }

    public int getTipAmount() {
        return mTipAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setShouldStoreTipsSeparately(boolean shouldStoreTipsSeparately) {
        this.mShouldStoreTipsSeparately = shouldStoreTipsSeparately;
    }

    public boolean shouldStoreTipsSeparately() {
        return mShouldStoreTipsSeparately;
    }

    public boolean shouldRequestToken() { return mShouldRequestToken; }
    public void setShouldRequestToken(boolean mShouldRequestToken) { this.mShouldRequestToken = mShouldRequestToken; }

    private DBPayment.PaymentInProgressInfo mPaymentInProgressInfo;
    private String userTransactionRefNum;
    private int mTipAmount;
    private String mCurrencyCode;
    private boolean mShouldStoreTipsSeparately;
    private boolean mShouldRequestToken;
}
