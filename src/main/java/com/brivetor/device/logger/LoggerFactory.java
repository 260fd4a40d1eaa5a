package com.brivetor.device.logger;

/**
 * Gives the library's shared logger, which writes to the Android log.
 */
public class LoggerFactory {
    private static final Logger DEFAULT_LOGGER = new AndroidLogger("EloAnalytics");

    public static Logger getDefaultLogger() {
        return DEFAULT_LOGGER;
    }
}
