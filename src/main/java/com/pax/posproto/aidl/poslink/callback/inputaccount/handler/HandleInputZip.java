/*
 * The application submits the ZIP code; the outcome reaches the step callback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application answers the ZIP code step.
 */
public interface HandleInputZip {
    void handleInputZip(String zip, CurrentStepCallback callback);
}
