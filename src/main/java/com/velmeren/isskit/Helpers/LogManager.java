/*
 * Writes log lines to a daily text file through java.util.logging and mirrors every line to
 * Firebase Crashlytics. setup should run first to fix the file path prefix; until then the prefix
 * is empty and the file name is just the date. All log overloads format their input and end in the
 * synchronized log(String). That method appends the calling stack frames and opens a FileHandler
 * for the single record, then closes it. StandardLogHandler is the formatter that stamps each line
 * with the time of writing.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager extends ActivityManagerBase {
    private static final String DEFAULT_LOGGER_NAME = "iCRLog";
    private static final String DEFAULT_LOG_FILE_PREFIX = "iCRLog_";
    private static final String LOG_ENTRY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd";
    private static final int PAGE_WIDTH = 100;
    private static String sLogFilePath = "";

    private static final SimpleDateFormat sLogFileNameDateFormat = new SimpleDateFormat(LOG_FILE_DATE_FORMAT, Locale.US);
    private static final SimpleDateFormat sLogEntryDateFormat = new SimpleDateFormat(LOG_ENTRY_DATE_FORMAT, Locale.US);
    private static StandardLogHandler sStandardLogHandler = new StandardLogHandler();

    public static StandardLogHandler getStandardLogHandler() {
        return sStandardLogHandler;
    }

    public static void setup(Context context, String appName) {
        ActivityManagerBase.setup(context);
        appName = (!TextUtils.isEmpty(appName) ? appName + "_" : "");
        // The prefix is the files directory, then "iCRLog_", then the app name plus an underscore.
        // With app name Shop, the daily file becomes <files dir>/iCRLog_Shop_ followed by the
        // yyyy-MM-dd day and .txt.
        sLogFilePath = String.format("%s/%s%s", new File(AssetManager.getFilesDir()), DEFAULT_LOG_FILE_PREFIX, appName);
    }

    private static String repeatString(int count, String with) {
        return TextUtils.join("", Collections.nCopies(count, with));
    }

    static class StandardLogHandler extends Formatter {
        @Override
        public String format(LogRecord record) {
            // Uses the time of formatting rather than the record's own timestamp, and ignores the
            // record's level and parameters.
            return sLogEntryDateFormat.format(new Date()) + " " + record.getMessage() + "\n";
        }
    }

    public static void lineSeparator() {
        log(repeatString(PAGE_WIDTH, "-"));
    }

    private static String getCallerOfLevel(int level, StackTraceElement[] elements) {
        // Returns an empty string for a depth past the end of the stack instead of throwing.
        if (elements.length <= level) {
            return "";
        }

        StackTraceElement element = elements[level];
        String file = element.getFileName();
        int line = element.getLineNumber();
        String method = element.getMethodName();
        return String.format(Locale.US,"%s (%s:%d)", method, file, line);
    }

    public static String getStackTraceString(StackTraceElement[] elements) {
        StringBuilder stackTrace = new StringBuilder(">>>>>>> Logging stack trace:");
        for (StackTraceElement element : elements) {
            stackTrace.append("\n");
            stackTrace.append(element);
        }

        return stackTrace.toString();
    }

    public static void logWithPrefix(Object whoCalled, String format, Object... args) {
        log(whoCalled.toString() + " > " + String.format(format, args));
    }

    public static void log(String format, Object... args) {
        String message = String.format(format, args);
        log(message);
    }

    public static void log(StackTraceElement[] elements) {
        log(getStackTraceString(elements));
    }

    public static void log(Throwable error) {
        log(error, null);
    }

    public static void log(Throwable error, String text) {
        // A null error logs a fixed notice instead of failing.
        if (error == null) {
            log("Invalid log request!");
            return;
        }

        StringBuilder errorText = new StringBuilder();

        String message = error.toString();

        if(!TextUtils.isEmpty(text)) errorText.append(text).append("\n");

        errorText.append(message).append("\n").append(getStackTraceString(error.getStackTrace()));

        log(errorText.toString());
    }

    public synchronized static void log(String message) {
        Logger logger = Logger.getLogger(DEFAULT_LOGGER_NAME);
        Date now = new Date();
        String logFileName = getLogFileNameForDate(now);
        String caller = "";
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 4 is taken as the nearest frame to report. The number of further frames is
            // max(length − 14, 5), capped at the end of the stack, so a 30-frame stack lists
            // frames 4 to 20.
            int callerDepth = 4;
            int callerStackDepth = 10;
            int levelsToReport = Math.max(stack.length - callerDepth - callerStackDepth, 5);
            StringBuilder builder = new StringBuilder("/ " + getCallerOfLevel(callerDepth, stack));
            for (int i = callerDepth + 1; i < Math.min(callerDepth + 1 + levelsToReport, stack.length); ++i) {
                builder.append(" < ").append(getCallerOfLevel(i, stack));
            }
            caller = builder.toString();

            int contentLength = message.length();
            // Pads the message with spaces up to column 101 so caller chains line up; a
            // 40-character message gets 61 spaces, and messages of 100 characters or more still
            // get one.
            int trailingLength = Math.max(PAGE_WIDTH - contentLength + 1, 1);
            String callerMessageTrail = repeatString(trailingLength, " "); // to separate caller name from the error/message
            // A new appending FileHandler (no size limit, one file) is created for each message.
            // It is removed and closed right after the record, so no handler stays attached to the
            // shared logger between calls.
            FileHandler fileHandler = new FileHandler(logFileName, 0, 1, true);

            fileHandler.setLevel(Level.ALL);

            fileHandler.setFormatter(getStandardLogHandler());

            logger.addHandler(fileHandler);
            logger.info(message.concat(callerMessageTrail).concat(caller));

            logger.removeHandler(fileHandler);
            fileHandler.close();
        } catch(Exception e2) {
            // On any Exception the message and caller still go to Crashlytics and the failure is
            // recorded there. The method then returns without rethrowing, and errors from
            // Crashlytics itself are swallowed.
            try {
                FirebaseCrashlytics.getInstance().log(message.concat(" ").concat(caller));
            } catch(Exception e3) {

            }

            try {
                FirebaseCrashlytics.getInstance().log("E/" + "TAG" + ": " + e2.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e2);
            } catch(Exception e3) {

            }
            return;
        } catch(Throwable e2) {
            // Throwables that are not Exceptions are mirrored to Crashlytics and then rethrown.
            try {
                FirebaseCrashlytics.getInstance().log(message.concat(" ").concat(caller));
            } catch(Exception e3) {

            }
            throw e2;
        }

        try {
            // The successful path mirrors the message to Crashlytics here, just as both failure
            // paths above do.
            FirebaseCrashlytics.getInstance().log(message.concat(" ").concat(caller));
        } catch(Exception e3) {

        }
    }

    private static String getLogFileNameForDate(Date now) {
        // The day-only date format gives one file name per calendar day, so all lines from the
        // same day append to the same file.
        String fileName = sLogFileNameDateFormat.format(now);
        return sLogFilePath + fileName + ".txt";
    }

    public static String getSimpleDescription(Object object) {
        // Returns the simple class name and the hex hash code, for example ArrayList@1a2b3c; null
        // gives the text "null".
        return object == null ? "null" : String.format("%s@%s", object.getClass().getSimpleName(), Integer.toHexString(object.hashCode()));
    }
}
