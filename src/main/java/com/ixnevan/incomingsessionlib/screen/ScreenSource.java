/*
 * Declares a capture source: its grab type, button hit-testing, capability bits, scale setting and
 * current frame buffer.
 */
package com.ixnevan.incomingsessionlib.screen;

import com.ixnevan.incomingrcsharedlib.communication.GrabMethodType;
import com.ixnevan.incomingsessionlib.screen.buffer.FrameBuffer;

public interface ScreenSource {
    GrabMethodType getType();

    HardwareButton findButton(int x, int y);

    long getCapabilities();

    void setScale(ScreenScale scale);

    FrameBuffer getBuffer();
}
