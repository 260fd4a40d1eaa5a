/*
 * Checked exception that keeps the unsupported platform; the platform is appended to the message,
 * as in "Not supported: PUCK".
 */
package com.brivetor.device.exceptions;

import com.brivetor.device.enums.EloPlatform;

/**
 * The platform has no peripheral support in this library.
 */
public class UnsupportedEloPlatform extends Exception {
    private final EloPlatform platform;

    public UnsupportedEloPlatform(String message, EloPlatform platform) {
        super(message + ": " + platform);
        this.platform = platform;
    }

    public EloPlatform getPlatform() {
        return platform;
    }
}
