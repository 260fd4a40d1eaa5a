/*
 * The application follows the remove-card step; only the outcome callback is passed.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application follows the remove card step.
 */
public interface HandleWarnRemoveCard {
    void handleWarnRemoveCard(CurrentStepCallback callback);
}
