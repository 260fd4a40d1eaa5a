package com.pax.posproto.aidl.poslink.callback.step;

/**
 * The outcome of a step that the application answered: the terminal accepted it or failed it.
 */
public interface CurrentStepCallback {
    void onFail(String code, String message);

    void onSuccess();
}
