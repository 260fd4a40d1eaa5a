/*
 * Runs on the container after an event: it looks the state up in the dispatcher's step map and
 * lets that step handle the raw message with the AIDL callback. When no step is mapped, it logs
 * the state and hands the message to handleNotSupportState.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.IOneStep.CurrentStateInfo;
import com.pax.poslink.util.LogStaticWrapper;

class LoggedStateDispatchRunnable implements Runnable {
    final AidlEventDispatcher dispatcher;
    final CurrentStateInfo info;
    final String message;


    LoggedStateDispatchRunnable(AidlEventDispatcher dispatcher, CurrentStateInfo info, String message) {
        this.dispatcher = dispatcher;
        this.info = info;
        this.message = message;
    }

    @Override
    public void run() {
        if (dispatcher.stepMap.containsKey(info.getState())) {
            ((IOneStep) dispatcher.stepMap.get(info.getState())).handle(message, dispatcher.callback);
        } else {
            LogStaticWrapper.getLog().v("Not support state: " + info.getState());
            dispatcher.base.handleNotSupportState(dispatcher.context, message);
        }
    }
}
