/*
 * The application follows the processing step, getting message updates through one callback and
 * the step's outcome through the other.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

/**
 * The application follows the processing step.
 */
public interface HandleProcessing {
    void handleProcessing(ProcessingMessageUpdateCallback callback, CurrentStepCallback currentStepCallback);
}
