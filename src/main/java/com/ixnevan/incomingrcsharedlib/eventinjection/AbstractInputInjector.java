package com.ixnevan.incomingrcsharedlib.eventinjection;

import com.ixnevan.incomingrcsharedlib.communication.PointerAction;

/**
 * Base for injectors: a pointer down is a pointer event without delay, and there is no marker to
 * move unless a subclass shows one.
 */
public abstract class AbstractInputInjector implements EventInjector {

    public abstract void release();

    @Override
    public void injectPointerDown(int pointerId, int x, int y) {
        injectPointerEvent(pointerId, PointerAction.Down, x, y, 0);
    }

    @Override
    public void moveMarker(int x, int y) {
    }
}
