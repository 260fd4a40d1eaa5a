/*
 * Stateless step that asks the InputAccountCallback host for the CVV; the message text is not
 * read.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 輸入安全碼 (CVV)
 * </pre>
 */
public class EnterCVVStep implements CallbackStep {

    @Override
    public void handle(String json, CallbackHost host) {
        // The host must be an InputAccountCallback, otherwise the cast on the next line throws
        // ClassCastException.
        CommLog.v("onEnterCVV");
        ((InputAccountCallback) host).onEnterCVV();
    }
}
