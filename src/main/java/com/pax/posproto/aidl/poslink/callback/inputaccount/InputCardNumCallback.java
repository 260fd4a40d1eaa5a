/*
 * Result callback of handleInputCardNum; LuhnCheckResultStep passes the raw Luhn check message to
 * onLuhnCheckResults.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Result of a card number entered by the application, and its Luhn check.
 */
public interface InputCardNumCallback {
    void onSuccess(String cardNum);

    void onFail(String code, String message);

    void onLuhnCheckResults(String result);
}
