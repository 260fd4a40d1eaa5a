/*
 * Forwards a secure-keypad "character added" step to the enter-security callback supplied at
 * construction. The JSON payload and the AIDL callback argument are both ignored.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 新增安全键盘按鍵的輸入
 * </pre>
 */
public class AddedSecurityCharStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterSecurityCallback securityCallback;

    public AddedSecurityCharStep(FullIntegrationBase.BaseEnterSecurityCallback securityCallback) {
        this.securityCallback = securityCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        // A null callback makes the step a no-op, so the step can be registered even when no
        // security listener was supplied.
        if (securityCallback != null) {
            LogStaticWrapper.getLog().v("onAddedSecurityCharacter");
            securityCallback.onAddedSecurityCharacter();
        }
    }

}
