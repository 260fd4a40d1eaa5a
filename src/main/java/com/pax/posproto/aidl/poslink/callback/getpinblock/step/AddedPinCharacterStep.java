/*
 * Forwards an added-digit event to the PIN listener. Neither the message text nor the host is
 * read.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 新增 Pin 按鍵的輸入
 * </pre>
 */
public class AddedPinCharacterStep implements CallbackStep {
    private final EnterPinCallBack listener;

    public AddedPinCharacterStep(EnterPinCallBack listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the step does nothing, and does not even write a log line.
        if (listener != null) {
            CommLog.v("onAddedPinCharacter");
            listener.onAddedPinCharacter();
        }
    }
}
