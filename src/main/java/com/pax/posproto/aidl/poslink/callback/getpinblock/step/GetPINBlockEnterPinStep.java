/*
 * Stateless step that tells the GetPINBlock host that PIN entry has begun; the message text is not
 * read.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

/**
 * <pre>
 * 輸入 Pin (GetPINBlock)
 * </pre>
 */
public class GetPINBlockEnterPinStep implements CallbackStep {

    @Override
    public void handle(String json, CallbackHost host) {
        // The host must be a GetPINBlockCallback, otherwise the cast on the next line throws
        // ClassCastException.
        CommLog.v("onEnterPinStart");
        ((GetPINBlockCallback) host).onEnterPinStart();
    }
}
