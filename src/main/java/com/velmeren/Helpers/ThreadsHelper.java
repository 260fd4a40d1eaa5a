/*
 * Queues the runnable on the main looper; it always runs later, never inline, even when called
 * from the main thread.
 */
package com.velmeren.Helpers;

import android.os.Handler;
import android.os.Looper;

public class ThreadsHelper {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
