/*
 * Declares a signalable object with listener registration and success, timeout or failure results.
 */
package com.ixnevan.incomingsessionlib.screen;

public interface ScreenWaitable {
    void addListener(WaitListener listener);

    boolean isSignaled();

    enum WaitResult {
        Success,
        Timeout,
        Failure
    }

    interface WaitListener {
    }
}
