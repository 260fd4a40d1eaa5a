/*
 * Forwards a touch-PIN event to the TouchPinCallback supplied at construction, ignoring the JSON
 * and the AIDL callback. A null callback makes the step a no-op.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 觸摸 Pin 事件,通知 TouchPinCallback
 * </pre>
 */
public class TouchPinStep implements IOneStep {

    private final TouchPinCallback touchPinCallback;

    public TouchPinStep(TouchPinCallback touchPinCallback) {
        this.touchPinCallback = touchPinCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        if (touchPinCallback != null) {
            LogStaticWrapper.getLog().v("onTouchPin");
            touchPinCallback.onTouched();
        }
    }

    /**
     * Implemented by the caller to react to each touch event; no details from the event are passed
     * in.
     */
    public interface TouchPinCallback {
        void onTouched();
    }

}
