package com.ixnevan.incomingrcsharedlib.eventinjection;

import android.view.KeyEvent;

import com.ixnevan.incomingrcsharedlib.communication.PointerAction;

/**
 * Takes remote input (pointer gestures, keys, the marker position) and plays it on this device.
 */
public interface EventInjector {
    void injectPointerDown(int pointerId, int x, int y);

    /**
     * delayMillis is the time after the pointer went down at which the event happens.
     */
    void injectPointerEvent(int pointerId, PointerAction action, int x, int y, long delayMillis);

    void injectKeyEvent(KeyEvent event);

    void moveMarker(int x, int y);
}
