/*
 * Declares where the creation outcome goes: a TVSession ready to be given a callback and started,
 * or a TVCreationError.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * Told on the main thread whether {@code ScreenSharingManager.start} created a session.
 */
public interface TVSessionCreationCallback {
    void onTVSessionCreationSuccess(TVSession session);

    void onTVSessionCreationFailed(TVCreationError error);
}
