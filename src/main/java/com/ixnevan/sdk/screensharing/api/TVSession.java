/*
 * Declares the handle a successful creation yields. The callback set here receives the session's
 * end and its errors.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * A created screen sharing session: started with a configuration, stopped by the app or the user.
 */
public interface TVSession {
    void setTVSessionCallback(TVSessionCallback callback);

    void start(TVSessionConfiguration configuration);

    void stop();
}
