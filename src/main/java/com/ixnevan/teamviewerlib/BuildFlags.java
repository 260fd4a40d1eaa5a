/*
 * Holds compile-time constant switches. Because they are static final booleans, code guarded by
 * them is settled when compiling.
 */
package com.ixnevan.teamviewerlib;

/**
 * Build-time switches of the session code.
 */
public final class BuildFlags {
    public static final boolean scalingQueryEnabled = false;
    public static final boolean scalingQueryEnabledLegacy = false;
    /** The local user confirms each access the partner asks for. */
    public static final boolean accessControlEnabled = true;

    private BuildFlags() {
    }
}
