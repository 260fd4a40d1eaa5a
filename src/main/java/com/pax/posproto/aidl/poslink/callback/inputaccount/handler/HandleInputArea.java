/*
 * Lets the application show the input area with the given parameters and a secure-key listener, or
 * hide and resume it. Each call reports its result as a boolean.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;

/**
 * The application places, hides or restores the terminal's input area.
 */
public interface HandleInputArea {
    boolean hideInputArea();

    boolean resumeInputArea();

    boolean sendInputArea(InputAreaParams params, EnterSecurityCallback enterSecurityCallback);
}
