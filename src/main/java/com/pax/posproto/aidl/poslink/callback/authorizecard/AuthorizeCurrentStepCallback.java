/*
 * Extends the step outcome callback, which has onSuccess and onFail, with a notice for the last
 * PIN try.
 */
package com.pax.posproto.aidl.poslink.callback.authorizecard;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * Step outcome of AuthorizeCard, told also when only one PIN try is left.
 */
public interface AuthorizeCurrentStepCallback extends CurrentStepCallback {
    void onLastPinTry();
}
