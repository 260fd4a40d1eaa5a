package com.ixnevan.corelib.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the remote-support native core's logger (com.ixnevan.corelib), because that core
 * is a host library that is not built here. It writes to android.util.Log and, once started with
 * a log directory, appends the lines to a log file there.
 */
public class Logging {
    public static boolean isInitialized = true;

    private static String logDirectory;
    private static File logFile;

    public static synchronized void setLogDirectory(String directory) {
        logDirectory = directory;
    }

    public static synchronized void start(boolean toFile, Context context) {
        if (toFile && logDirectory != null) {
            logFile = new File(logDirectory, "remotesupport.log");
        }
    }

    public static synchronized List<String> getLogFiles() {
        List<String> files = new ArrayList<>();
        if (logFile != null && logFile.exists()) {
            files.add(logFile.getAbsolutePath());
        }
        return files;
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warning(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    /** Short forms: a = debug, b = info, c = warning, d = error. */
    public static void a(String tag, String message) {
        debug(tag, message);
    }

    public static void b(String tag, String message) {
        info(tag, message);
    }

    public static void c(String tag, String message) {
        warning(tag, message);
    }

    public static void d(String tag, String message) {
        error(tag, message);
    }

    private static synchronized void write(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        if (logFile != null) {
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(tag + ": " + message + "\n");
            } catch (IOException e) {
                logFile = null;
            }
        }
    }
}
