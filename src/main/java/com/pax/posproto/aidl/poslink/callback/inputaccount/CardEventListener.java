/*
 * Receives card event text: the card status string from InputAccountStep, or the raw message from
 * InputFormatStep.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Card events during account input (inserted, swiped, removed).
 */
public interface CardEventListener {
    void onEvent(String jsonDetail);
}
