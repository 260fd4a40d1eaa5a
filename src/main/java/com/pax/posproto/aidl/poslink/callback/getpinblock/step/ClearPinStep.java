/*
 * Forwards a PIN-cleared event to the PIN listener. The message text and the host are ignored.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 清除已輸入的 Pin
 * </pre>
 */
public class ClearPinStep implements CallbackStep {
    private final EnterPinCallBack listener;

    public ClearPinStep(EnterPinCallBack listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the step does nothing and logs nothing.
        if (listener != null) {
            CommLog.v("onClearPin");
            listener.onClearPin();
        }
    }
}
