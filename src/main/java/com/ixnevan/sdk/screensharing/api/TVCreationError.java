/*
 * Lists the reasons creation fails, passed to TVSessionCreationCallback.onTVSessionCreationFailed.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * Why a {@link TVSession} could not be created.
 */
public enum TVCreationError {
    INTERNAL_ERROR,
    SESSION_ALREADY_RUNNING,
    DEVICE_OS_NOT_SUPPORTED,
    NO_NETWORK_CONNECTION,
    TOKEN_INVALID,
    USER_CANCELLED
}
