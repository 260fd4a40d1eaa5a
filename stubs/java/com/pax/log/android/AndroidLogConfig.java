package com.pax.log.android;

import android.content.Context;
import android.util.Log;

import com.pax.log.config.LogConfig;

/**
 * Stand-in for the PAX log library (not served): prints to logcat.
 */
public class AndroidLogConfig extends LogConfig {

    public AndroidLogConfig(Context context) {
    }

    @Override
    public void print(int level, String tag, String msg) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), tag, msg);
    }
}
