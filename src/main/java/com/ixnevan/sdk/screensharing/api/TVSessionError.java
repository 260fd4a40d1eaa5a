/*
 * Lists failures of a running session: configuration problems, case generation, and closed,
 * expired or invalid session codes.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * Errors reported to {@link TVSessionCallback} while a session runs.
 */
public enum TVSessionError {
    INTERNAL_ERROR,
    CONFIGURATION_INVALID,
    CONFIGURATION_ID_NONEXISTENT,
    SERVICE_CASE_GENERATION_FAILED,
    SESSIONCODE_CLOSED,
    SESSIONCODE_EXPIRED,
    SESSIONCODE_INVALID
}
