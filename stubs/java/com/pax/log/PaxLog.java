package com.pax.log;

/**
 * Stand-in for the PAX log library (not served): logs exceptions through LogWrapperBinding.
 */
public class PaxLog {

    public static void ttf(Throwable e) {
        LogWrapperBinding.ttf(e);
    }

    public static void t(Throwable e) {
        LogWrapperBinding.ttf(e);
    }
}
