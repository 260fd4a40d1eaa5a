/*
 * The application submits the CVV, or skips the step; it can ask isSupportSkipInputCVV first. The
 * outcome reaches the step callback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application answers the security code step, or skips it.
 */
public interface HandleInputCVV {
    void handleInputCVV(String cvv, CurrentStepCallback callback);

    boolean isSupportSkipInputCVV();

    boolean skipInputCVV(CurrentStepCallback callback);
}
