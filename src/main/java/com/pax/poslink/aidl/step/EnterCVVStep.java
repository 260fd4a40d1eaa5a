/*
 * Step handler that logs the CVV prompt and forwards it to the account-input callback, without
 * reading the message text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 輸入安全碼 (CVV)
 * </pre>
 */
public class EnterCVVStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterCVV");
        // The callback must be non-null; there is no null check here.
        callback.onEnterCVV();
    }
}
