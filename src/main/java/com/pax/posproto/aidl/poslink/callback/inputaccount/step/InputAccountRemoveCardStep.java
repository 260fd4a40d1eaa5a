/*
 * Stateless step that tells the InputAccountCallback host to warn that the card should be removed;
 * the message text is not read.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 提示移除卡片
 * </pre>
 */
public class InputAccountRemoveCardStep implements CallbackStep {

    @Override
    public void handle(String json, CallbackHost host) {
        // The host must be an InputAccountCallback, otherwise the cast on the next line throws
        // ClassCastException.
        CommLog.v("onWarnRemoveCard");
        ((InputAccountCallback) host).onWarnRemoveCard();
    }
}
