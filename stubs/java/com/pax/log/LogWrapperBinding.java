package com.pax.log;

import com.pax.log.config.LogConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the PAX log library (not served). Levels are Android's (2 verbose .. 6 error); a
 * line is printed when its level reaches the print level and written to
 * fileLogPath/fileNamePrefix + yyyyMMdd + .log when it reaches the file level; 8 turns either off.
 * Files older than the max days are removed.
 */
public class LogWrapperBinding {
    private static LogConfig config;
    private static String tag = "PaxLog";
    private static int maxDay = 0;
    private static int maxSize = 0;
    private static int printLevel = 8;
    private static int fileLevel = 8;

    public static void registerLog(Class<?> logClass) {
    }

    public static synchronized void setLogConfig(LogConfig logConfig) {
        config = logConfig;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void setMaxDay(int days) {
        maxDay = days;
    }

    public static void setMaxSize(int size) {
        maxSize = size;
    }

    public static void setLogLevel(int filePrintLevel, int level) {
        fileLevel = filePrintLevel;
        printLevel = level;
    }

    public static boolean isPrintable() {
        return printLevel < 8;
    }

    public static boolean isWritable() {
        return fileLevel < 8;
    }

    public static void vtf(String msg) {
        log(2, msg);
    }

    public static void dtf(String msg) {
        log(3, msg);
    }

    public static void itf(String msg) {
        log(4, msg);
    }

    public static void etf(String msg) {
        log(6, msg);
    }

    public static void ttf(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        log(6, sw.toString());
    }

    static synchronized void log(int level, String msg) {
        if (config == null) {
            return;
        }
        if (level >= printLevel) {
            config.print(level, tag, msg);
        }
        if (level >= fileLevel && config.fileLogPath != null && !config.fileLogPath.isEmpty()) {
            File dir = new File(config.fileLogPath);
            dir.mkdirs();
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            File file = new File(dir, config.fileNamePrefix + day + ".log");
            if (maxSize > 0 && file.length() > maxSize) {
                return;
            }
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + " " + msg + "\n");
            } catch (IOException ignored) {
            }
            removeOld(dir);
        }
    }

    private static void removeOld(File dir) {
        File[] files = dir.listFiles();
        if (maxDay <= 0 || files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - maxDay * 24L * 3600 * 1000;
        for (File f : files) {
            if (f.getName().startsWith(config.fileNamePrefix) && f.lastModified() < limit) {
                f.delete();
            }
        }
    }
}
