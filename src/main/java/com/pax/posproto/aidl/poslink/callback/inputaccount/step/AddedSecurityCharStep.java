/*
 * Forwards an added-key event from the secure keypad to the EnterSecurityCallback. The message
 * text and the host are not used.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 新增安全鍵盤按鍵的輸入
 * </pre>
 */
public class AddedSecurityCharStep implements CallbackStep {
    private final EnterSecurityCallback listener;

    public AddedSecurityCharStep(EnterSecurityCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the event is dropped without a log line.
        if (listener != null) {
            CommLog.v("onAddedSecurityCharacter");
            listener.onAddedSecurityCharacter();
        }
    }
}
