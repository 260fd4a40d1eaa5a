/*
 * Turns a card-number format-error step into a SECURITY_INPUT_FORMAT_ERROR card event for the
 * listener supplied at construction. The JSON and the AIDL callback are ignored.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.InputAccount;

import com.pax.poslink.constant.CardEvent;
/**
 * Card Number 输入格式不正确
 */
public class InputFormatStep implements IOneStep {

    private InputAccount.CardEventListener cardEventListener;

    public InputFormatStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }


    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
            // With no listener set, the event is dropped silently.
            InputAccount.CardEventListener listener = cardEventListener;
            if (listener != null) {
                listener.onEvent(CardEvent.SECURITY_INPUT_FORMAT_ERROR);
            }
    }
}
