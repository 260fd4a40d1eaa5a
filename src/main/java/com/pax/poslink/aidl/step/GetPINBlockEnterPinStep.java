/*
 * Step handler that logs the start of PIN entry for GetPINBlock and forwards it to that command's
 * callback, without reading the message text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.GetPINBlock;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 輸入 Pin (GetPINBlock)
 * </pre>
 */
public class GetPINBlockEnterPinStep implements IOneStep<GetPINBlock.GetPINBlockCallback> {

    @Override
    public void handle(String jsonString, GetPINBlock.GetPINBlockCallback callback) {
        LogStaticWrapper.getLog().v("onEnterPinStart");
        // The callback must be non-null; there is no check here.
        callback.onEnterPinStart();
    }
}
