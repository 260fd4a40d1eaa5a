/*
 * Forwards a secure-keypad "character deleted" step to the enter-security callback supplied at
 * construction. The JSON payload and the AIDL callback argument are both ignored.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * 減少安全鍵盤按鍵的輸入
 */
public class DeletedSecurityCharStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterSecurityCallback securityCallback;

    public DeletedSecurityCharStep(FullIntegrationBase.BaseEnterSecurityCallback securityCallback) {
        this.securityCallback = securityCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        // A null callback makes the step a no-op, so the step can be registered even when no
        // security listener was supplied.
        if (securityCallback != null) {
            LogStaticWrapper.getLog().v("onDeletedSecurityCharacter");
            securityCallback.onDeletedSecurityCharacter();
        }
    }

}
