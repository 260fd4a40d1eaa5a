/*
 * Holds compile-time constants that turn audio calling and remote audio settings off for every
 * caller.
 */
package com.ixnevan.teamviewerlib;

/**
 * Features this build of the library offers; audio is not part of the screen sharing SDK.
 */
public final class FeatureFlags {
    public static final boolean voipEnabled = false;
    public static final boolean remoteAudioConfigurable = false;

    private FeatureFlags() {
    }
}
