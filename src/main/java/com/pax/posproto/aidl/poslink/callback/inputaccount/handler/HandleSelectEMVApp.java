/*
 * The application submits the chosen AID; the outcome reaches the step callback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application answers the EMV application choice.
 */
public interface HandleSelectEMVApp {
    void handleSelectEMVApp(String aid, CurrentStepCallback callback);
}
