package com.pax.log.java;

import com.pax.log.config.LogConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the PAX log library (not served): prints through java.util.logging.
 */
public class JavaLogConfig extends LogConfig {
    public String loggerName = "PaxLog";

    @Override
    public void print(int level, String tag, String msg) {
        Logger.getLogger(loggerName).log(level >= 6 ? Level.SEVERE : Level.INFO, tag + ": " + msg);
    }
}
