package com.ixnevan.incomingrcsharedlib.communication;

/**
 * Whether a remote key is pressed or released.
 */
public enum KeyAction {
    Down,
    Up
}
