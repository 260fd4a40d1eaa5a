/*
 * Step handler that clears the entered PIN. It ignores the message text and the passed callback,
 * and calls the PIN callback fixed at construction after logging.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 清除已輸入的 Pin
 * </pre>
 */
public class ClearPinStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterPinCallback pinCallback;

    public ClearPinStep(FullIntegrationBase.BaseEnterPinCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        // With a null PIN callback the step is silent, with no log and no call.
        if (pinCallback != null) {
            LogStaticWrapper.getLog().v("onClearPin");
            pinCallback.onClearPin();
        }
    }
}
