/*
 * Performs the same lookup as LoggedStateDispatchRunnable but for notify messages: the mapped step
 * handles the raw message with the AIDL callback, and an unmapped state goes to
 * handleNotSupportState without being logged.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.IOneStep.CurrentStateInfo;

class StateDispatchRunnable implements Runnable {
    final AidlEventDispatcher dispatcher;
    final CurrentStateInfo info;
    final String message;


    StateDispatchRunnable(AidlEventDispatcher dispatcher, CurrentStateInfo info, String message) {
        this.dispatcher = dispatcher;
        this.info = info;
        this.message = message;
    }

    @Override
    public void run() {
        if (dispatcher.stepMap.containsKey(info.getState())) {
            ((IOneStep) dispatcher.stepMap.get(info.getState())).handle(message, dispatcher.callback);
        } else {
            dispatcher.base.handleNotSupportState(dispatcher.context, message);
        }
    }
}
