package com.pax.log.config;

/**
 * Stand-in for the PAX log library (not served): where log files go.
 */
public abstract class LogConfig {
    public String fileLogPath = "";
    public String fileNamePrefix = "";

    /** Writes one line to the console of the platform. */
    public abstract void print(int level, String tag, String msg);
}
