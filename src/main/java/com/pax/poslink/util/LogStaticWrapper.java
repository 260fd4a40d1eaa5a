/*
 * Gives callers an ILog whose v, d and e calls each write one line through a Log instance, tagged
 * with the caller's file name, line number and method name. getLog() builds one shared logger on
 * its first call and returns that same logger afterwards. getLog(SubLogSetting) builds a new
 * logger on every call. Exception logging goes through a static Log call, and stack traces are
 * printed only when the global level is DEBUG.
 */
package com.pax.poslink.util;

import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

/**
 * Static access to the POSLink log: one shared logger for the global LogSetting, and one per
 * SubLogSetting.
 */
public class LogStaticWrapper {

    public interface ILog {
        void v(String msg);

        void d(String msg);

        void e(String msg);

        void exceptionLog(Throwable e);

        void debugExceptionPrint(Throwable e);
    }

    private static ILog defaultLog;

    /**
     * Synchronized so that two threads calling it for the first time cannot each build a logger;
     * every later call returns the same instance.
     */
    public static synchronized ILog getLog() {
        if (defaultLog == null) {
            defaultLog = new LogImpl(new Log());
        }
        return defaultLog;
    }

    /**
     * Not cached: every call wraps a new Log built from the given setting.
     */
    public static ILog getLog(SubLogSetting subLogSetting) {
        return new LogImpl(new Log(subLogSetting));
    }

    private static class LogImpl implements ILog {
        private final Log log;

        LogImpl(Log log) {
            this.log = log;
        }

        private void write(LogSetting.LOGLEVEL level, String msg) {
            // Frame 0 is write itself, frame 1 is the v, d or e that called it, and frame 2 is the
            // code that called those. So write must be called only directly from one of the three
            // level methods, or the wrong caller is recorded.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            // The level is passed as its ordinal, so reordering the LOGLEVEL constants changes the
            // number that Log receives.
            log.writeLog(level.ordinal(), caller.getFileName(), caller.getLineNumber(), caller.getMethodName(), msg);
        }

        /**
         * Writes at DEBUG, the same level as d; there is no separate verbose level here.
         */
        @Override
        public void v(String msg) {
            write(LogSetting.LOGLEVEL.DEBUG, msg);
        }

        @Override
        public void d(String msg) {
            write(LogSetting.LOGLEVEL.DEBUG, msg);
        }

        @Override
        public void e(String msg) {
            write(LogSetting.LOGLEVEL.ERROR, msg);
        }

        @Override
        public void exceptionLog(Throwable e) {
            // A static call that does not go through the Log instance held by this wrapper.
            Log.exceptionLog(e);
        }

        @Override
        public void debugExceptionPrint(Throwable e) {
            // Reads the global level from LogSetting, not this logger's own setting. At any other
            // level the throwable is not printed.
            if (LogSetting.getLevel() == LogSetting.LOGLEVEL.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
