package com.ixnevan.incomingrcsharedlib.communication;

/**
 * How a screen source gets its frames: Pull draws a frame on each request, VirtualDisplay receives
 * frames that a virtual display pushes.
 */
public enum GrabMethodType {
    Pull,
    VirtualDisplay
}
