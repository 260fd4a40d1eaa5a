/*
 * Terminal system operations: readiness check, LEDs, beeper, notification light and random bytes.
 * Every one of them may fail with BaseSystemException.
 */
package com.pax.poslink.device;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;

/**
 * The terminal's system functions: beeper, LEDs, random numbers.
 */
public interface BaseSystemApi {
    boolean isReady() throws BaseSystemException;

    void setLedMode(byte mask, BaseSystemManager.LedMode mode) throws BaseSystemException;

    void beep() throws BaseSystemException;

    void beepAtFrequency(byte frequencyLevel, int duration) throws BaseSystemException;

    byte[] getRandomBytes(int len) throws BaseSystemException;

    void setNotifyLight(byte mask, byte option) throws BaseSystemException;
}
