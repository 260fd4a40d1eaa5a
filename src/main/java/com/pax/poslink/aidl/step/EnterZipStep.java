/*
 * Step handler that logs the ZIP code prompt and forwards it to the account-input callback,
 * without reading the message text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 輸入郵遞區號
 * </pre>
 */
public class EnterZipStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterZip");
        // The callback must be non-null; there is no check here.
        callback.onEnterZip();
    }
}
