/*
 * Step handler that logs the remove-card warning and forwards it to the RemoveCard callback,
 * without reading the message.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.RemoveCard;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * <pre>
 * 提示移除卡片
 * </pre>
 */
public class RemoveCardStep implements IOneStep<RemoveCard.RemoveCardCallback> {

    @Override
    public void handle(String jsonString, RemoveCard.RemoveCardCallback callback) {
        LogStaticWrapper.getLog().v("onWarnRemoveCard");
        // The callback must be non-null; there is no check here.
        callback.onWarnRemoveCard();
    }
}
