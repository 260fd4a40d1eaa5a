package com.ixnevan.teamviewerlib;

/**
 * Stand-in for the loader of the remote-support native core, because that core (a host library
 * with its servers) is not built here. Nothing native is loaded: {@link #isLoaded()} stays false,
 * so the SDK's Java code takes its "native library not loaded" paths.
 */
public final class NativeLibTvExt {
    private NativeLibTvExt() {
    }

    public static void load() {
        // no native core in this build
    }

    public static boolean isLoaded() {
        return false;
    }
}
