/*
 * Declares the sink that log lines go to: its setup, the removal of expired logs, and the writing
 * of error and info lines.
 */
package com.pax.poslink.util;

/**
 * Where Log writes its lines: a file logger on Android, plain files elsewhere.
 */
public interface RealLog {
    void configure();

    void deleteExpiredLog();

    void error(String msg, Throwable tr);

    void error(String msg);

    void info(String msg);
}
