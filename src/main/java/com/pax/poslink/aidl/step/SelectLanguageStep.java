/*
 * Handles the language-selection step by first unpacking the event's value payload. A compat
 * callback receives the first unpacked value through onSelectLanguage. Any other callback leads to
 * InputAccount's own handleSelectLanguage being called instead.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * 語系選擇:
 * 回調實作 InputAccountCallbackCompat 時交由 onSelectLanguage 處理,
 * 否則直接調用 InputAccount.handleSelectLanguage
 */
public class SelectLanguageStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String jsonString, final InputAccount.InputAccountCallback inputAccountCallback) {
        LogStaticWrapper.getLog().v("onSelectLanguage");

        String[] values = ResponseUnpacker.unpackValueJson(jsonString);
        // The payload is unpacked in both branches, but its values are used only for compat
        // callbacks.
        if (inputAccountCallback instanceof InputAccount.InputAccountCallbackCompat) {
            ((InputAccount.InputAccountCallbackCompat) inputAccountCallback).onSelectLanguage(values[0]);
        } else {
            // Both result methods of this callback are empty, so the outcome of
            // handleSelectLanguage is discarded.
            InputAccount.getInstance().handleSelectLanguage(new FullIntegrationBase.CurrentStepCallback() {
                @Override
                public void onFail(String errorCode, String errorMessage) {

                }

                @Override
                public void onSuccess() {

                }
            });
        }
    }
}
