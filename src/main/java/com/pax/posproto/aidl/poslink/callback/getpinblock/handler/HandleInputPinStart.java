/*
 * Lets the application begin PIN entry, passing both a listener for key events and a callback for
 * the step's success or failure.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.handler;

import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application starts PIN entry and follows its events and outcome.
 */
public interface HandleInputPinStart {
    void handleInputPinStart(EnterPinCallBack enterPinCallback, CurrentStepCallback currentStepCallback);
}
