/*
 * Step handler for a PIN key press. It ignores both the message text and the callback passed to
 * handle, and instead notifies the PIN callback given at construction, logging the event first.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 新增 Pin 按鍵的輸入
 * </pre>
 */
public class AddedPinCharacterStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterPinCallback pinCallback;

    public AddedPinCharacterStep(FullIntegrationBase.BaseEnterPinCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        // A null PIN callback makes this step do nothing at all, not even log.
        if (pinCallback != null) {
            LogStaticWrapper.getLog().v("onAddedPinCharacter");
            pinCallback.onAddedPinCharacter();
        }
    }
}
