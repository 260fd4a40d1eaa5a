/*
 * Timeout callback for TimeoutMonitor. It logs an error with the session id, and the comm type
 * when the session has a CommSetting. It does not stop the transaction itself.
 */
package com.pax.poslink.runtime.timeout;

import com.pax.poslink.util.LogStaticWrapper;

/**
 * What happens when a transaction outlives its timeout: it is logged with its comm setting.
 */
public class ProcessTransTask {

    public void onTimeout(TimeoutMonitor.CommSession session) {
        LogStaticWrapper.getLog().e("ProcessTrans still running after its timeout, session " + session.id
                + (session.commSetting != null ? " (" + session.commSetting.getType() + ")" : ""));
    }
}
