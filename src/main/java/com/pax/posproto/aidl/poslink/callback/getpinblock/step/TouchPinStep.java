/*
 * Forwards a PIN pad touch to the TouchPinCallback given at construction. The message text and the
 * host are not used.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 觸摸 Pin 事件
 * </pre>
 */
public class TouchPinStep implements CallbackStep {
    private final TouchPinCallback listener;

    public TouchPinStep(TouchPinCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // With a null listener the touch is dropped without a log line.
        if (listener != null) {
            CommLog.v("onTouchPin");
            listener.onTouched();
        }
    }

    /**
     * Nested single-method listener, so a caller can supply just the touch event without
     * implementing a wider interface.
     */
    public interface TouchPinCallback {
        void onTouched();
    }
}
