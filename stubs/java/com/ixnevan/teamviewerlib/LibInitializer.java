package com.ixnevan.teamviewerlib;

/**
 * Stand-in for the initialisation of the remote-support native core, because that core is not
 * built here: there is nothing to initialise.
 */
public final class LibInitializer {
    private LibInitializer() {
    }

    public static void initialize() {
    }
}
