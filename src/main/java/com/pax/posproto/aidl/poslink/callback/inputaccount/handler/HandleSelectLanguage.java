/*
 * The application answers the language step; only the outcome callback is passed.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application answers the language choice.
 */
public interface HandleSelectLanguage {
    void handleSelectLanguage(CurrentStepCallback callback);
}
