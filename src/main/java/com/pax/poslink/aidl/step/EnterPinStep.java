/*
 * Handles the PIN-entry step: it passes the raw event JSON to the step callback supplied at
 * construction, then tells the authorize callback that PIN entry has started.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * 輸入交易密碼( Pin)
 */
public class EnterPinStep implements IOneStep<AuthorizeCard.AuthorizeCallback> {

    public EnterPinStep(EnterPinStepCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    private EnterPinStepCallback pinCallback;

    @Override
    public void handle(String jsonString, AuthorizeCard.AuthorizeCallback authorizeCallback) {
        LogStaticWrapper.getLog().v("onEnterPin");
        // Neither callback is null-checked, so both must be non-null. The raw JSON always reaches
        // pinCallback before onEnterPinStart fires.
        pinCallback.callback(jsonString);
        authorizeCallback.onEnterPinStart();
    }

    public interface EnterPinStepCallback {
        void callback(String jsonString);
    }

}
