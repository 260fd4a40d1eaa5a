/*
 * Declares the two ways a started session finishes: a normal end or an error.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * Told on the main thread when a running session ends or fails.
 */
public interface TVSessionCallback {
    void onTVSessionEnd();

    void onTVSessionError(TVSessionError error);
}
