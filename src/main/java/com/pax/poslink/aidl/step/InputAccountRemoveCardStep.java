/*
 * Step handler that logs the remove-card warning during account input and forwards it to the
 * account-input callback, without reading the message.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 提示移除卡片
 * </pre>
 */
public class InputAccountRemoveCardStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onWarnRemoveCard");
        // The callback must be non-null; there is no check here.
        callback.onWarnRemoveCard();
    }
}
