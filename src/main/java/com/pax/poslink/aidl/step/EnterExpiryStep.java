/*
 * Step handler that logs the expiry date prompt and forwards it to the account-input callback,
 * without reading the message text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 輸入有效日期
 * </pre>
 */
public class EnterExpiryStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterExpiryDate");
        // The callback must be non-null; there is no check here.
        callback.onEnterExpiryDate();
    }
}
