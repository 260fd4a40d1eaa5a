/*
 * Declares a screen-capture host: name, id and ordering, availability checks, lifecycle calls
 * init, start, stop and destroy, permission requests answered through HostListener, and access to
 * its ScreenSource and EventInjector.
 */
package com.ixnevan.incomingsessionlib.screen;

import com.ixnevan.incomingrcsharedlib.eventinjection.EventInjector;

public interface ScreenHost {
    String getName();

    long getMethodId();

    int getDefaultOrder();

    boolean isExclusive();

    boolean isEnabled();

    boolean isAvailable();

    boolean canControl();

    boolean init();

    boolean start(HostMarker marker);

    boolean stop();

    void destroy();

    void requestActivation(HostListener listener);

    ScreenSource getSource();

    EventInjector getEventInjector();

    interface HostMarker {
    }

    interface HostListener {
        void onPermissionResult(boolean granted);
    }
}
