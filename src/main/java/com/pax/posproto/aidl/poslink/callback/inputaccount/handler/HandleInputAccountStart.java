/*
 * Lets the application start account input, following its card events and step outcome.
 * Alternatively, it can submit a card number itself and get the result through
 * InputCardNumCallback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application starts account input, or enters the card number itself.
 */
public interface HandleInputAccountStart {
    void handleInputAccount(CurrentStepCallback callback, CardEventListener listener);

    void handleInputCardNum(String cardNum, InputCardNumCallback callback);
}
