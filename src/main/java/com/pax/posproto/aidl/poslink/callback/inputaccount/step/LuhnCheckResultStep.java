/*
 * Passes the raw Luhn check message, unparsed, to InputCardNumCallback.onLuhnCheckResults; the
 * host is not used.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 卡號 Luhn 檢查結果
 * </pre>
 */
public class LuhnCheckResultStep implements CallbackStep {
    private final InputCardNumCallback listener;

    public LuhnCheckResultStep(InputCardNumCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the result is dropped without a log line.
        if (listener != null) {
            CommLog.v("onLuhnCheckResults");
            listener.onLuhnCheckResults(json);
        }
    }
}
