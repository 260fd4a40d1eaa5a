/*
 * Pluggable log sink in which every level has a plain form and a Throwable form, matching
 * android.util.Log, so an implementation can forward each call directly.
 */
package com.brivetor.device.logger;

/**
 * Log sink of the library, with the levels of android.util.Log.
 */
public interface Logger {
    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);
}
