/*
 * Receives the state and message of each processing notice from ProcessingStep.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Processing messages of the terminal.
 */
public interface ProcessingMessageUpdateCallback {
    void onUpdate(String state, String message);
}
