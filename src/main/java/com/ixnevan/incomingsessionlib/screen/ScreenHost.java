package com.ixnevan.incomingsessionlib.screen;

import com.ixnevan.incomingrcsharedlib.eventinjection.EventInjector;

/**
 * Owns a screen source and its event injector; getSource may return null, which the sender skips.
 */
public interface ScreenHost {
    String getName();

    long getId();

    int getState();

    boolean isEnabled();

    boolean isSupported();

    boolean isActive();

    boolean isStarted();

    boolean isPaused();

    boolean hasMarker(HostMarker marker);

    ScreenSource getSource();

    EventInjector getEventInjector();

    void setListener(HostListener listener);

    void reset();

    interface HostMarker {
    }

    interface HostListener {
        void onStateChanged(boolean active);
    }
}
