/*
 * Appends timestamped text lines to one log file per day under a configured directory. Each public
 * level method passes the message to log, which records the caller's stack frame and thread and
 * queues the write on a single background thread. Writes therefore run in call order without
 * blocking the caller. Nothing is written until init enables logging with a non-null path, and
 * each day's file stops growing once it passes MAX_SIZE.
 */
package com.pax.poslink.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. The size is checked before each write, so a file can
     * end above this limit by its last line.
     */
    public static final int MAX_SIZE = 20 * 1024 * 1024;//Byte   20M
    public static final String FILE_NAME_SUFFIX = ".log";
    private static String TAG = "FileLogger";

    /**
     * Stays false until init(true, ...) is called, and writeLog drops every line while it is
     * false.
     */
    private static boolean enabled = false;

    private static String logPath;

    private static String fileNamePrefix = "";

    /**
     * A single worker thread, so queued writes never run concurrently and reach the file in
     * submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe; it gives
     * the yyyyMMdd part of each day's file name.
     */
    private static SimpleDateFormat createFileDateFormat() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    private static SimpleDateFormat createTimestampFormat() {
        return new SimpleDateFormat("MM-dd-HH-mm-ss.SSS", Locale.US);
    }

    public static void d(String tag, String message) {
        log("D", tag, message);
    }

    public static void e(String tag, String message) {
        log("E", tag, message);
    }

    public static void exception(Throwable e) {
        log("E", "Exception:", Log.getStackTraceString(e));
    }

    public static void i(String tag, String message) {
        log("I", tag, message);
    }

    /**
     * Only stores the three values; the directory is created later, inside writeLog.
     */
    public static void init(boolean enable, String logPath, String fileNamePrefix) {
        FileLogger.enabled = enable;
        FileLogger.logPath = logPath;
        FileLogger.fileNamePrefix = fileNamePrefix;
    }

    public static void v(String tag, String message) {
        log("V", tag, message);
    }

    public static void w(String tag, String message) {
        log("W", tag, message);
    }

    private static void writeLog(String level, String tag, String text, final String fileName, final int lineNumber, final String methodName, final long threadId) {
        if (!enabled) {
            return;
        }

        if (logPath == null) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }

        final String fileDate = createFileDateFormat().format(new Date());

        // For prefix P this gives P + yyyyMMdd + .log, so a new file starts each calendar day in
        // the default time zone.
        String fullFileName = fileNamePrefix + fileDate + FILE_NAME_SUFFIX;

        final String timestamp = createTimestampFormat().format(new Date());

        String logLine = String.format(Locale.ENGLISH, "%s %s\n", timestamp, text);

        File pathFile = new File(logPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        final String fullLogFilePath = logPath + File.separator + fullFileName;

        File path = new File(fullLogFilePath);
        // length() is 0 for a file that does not exist yet, so the first write of a day creates
        // the file.
        if (path.length() > MAX_SIZE) {
            // 文件超过MAX_SIZE，不再写入
            return;
        } else {
            BufferedWriter bw = null;
            FileOutputStream fos = null;
            try {
                // Append mode keeps earlier lines. The writer uses the platform default charset,
                // and both streams are closed in finally.
                fos = new FileOutputStream(fullLogFilePath, true);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write(logLine);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void log(final String level, final String tag, final String message) {
        Throwable throwable = new Throwable();
        // Frame 0 is log itself and frame 1 is the public level method, so frame 2 is the code
        // that called d, e, i, v, w or exception.
        final String fileName = throwable.getStackTrace()[2].getFileName();
        final int lineNumber = throwable.getStackTrace()[2].getLineNumber();
        final String methodName = throwable.getStackTrace()[2].getMethodName();
        final long threadId = Thread.currentThread().getId();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                writeLog(level, tag, message, fileName, lineNumber, methodName, threadId);
            }
        });
    }
}
