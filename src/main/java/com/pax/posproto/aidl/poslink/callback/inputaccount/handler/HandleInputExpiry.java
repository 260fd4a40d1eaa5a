/*
 * The application submits the expiry date; the outcome reaches the step callback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application answers the expiry date step.
 */
public interface HandleInputExpiry {
    void handleInputExpiry(String expiry, CurrentStepCallback callback);
}
