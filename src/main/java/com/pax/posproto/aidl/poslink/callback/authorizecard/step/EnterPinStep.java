/*
 * Handles the PIN step of the authorize command. It first hands the raw message to the step
 * listener given at construction, then tells the host that PIN entry has started.
 */
package com.pax.posproto.aidl.poslink.callback.authorizecard.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.authorizecard.AuthorizeCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 輸入交易密碼 (Pin): the message goes to the step listener, then the command's callback
 * </pre>
 */
public class EnterPinStep implements CallbackStep {
    /**
     * Called without a null check, unlike the listeners of the other steps, so it must be
     * supplied.
     */
    private final EnterPinStepCallback pinCallback;

    public EnterPinStep(EnterPinStepCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        CommLog.v("onEnterPin");
        // Runs before the host call. The host must be an AuthorizeCallback, otherwise the cast on
        // the next line throws ClassCastException.
        pinCallback.callback(json);
        ((AuthorizeCallback) host).onEnterPinStart();
    }

    public interface EnterPinStepCallback {
        void callback(String json);
    }
}
