/*
 * Passes the whole raw message of a card number format error to the card listener; the host is not
 * used.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 卡號輸入格式錯誤: the message goes to the card event listener
 * </pre>
 */
public class InputFormatStep implements CallbackStep {
    private final CardEventListener listener;

    public InputFormatStep(CardEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the error is dropped without a log line.
        if (listener != null) {
            CommLog.v("onInputFormatError");
            listener.onEvent(json);
        }
    }
}
