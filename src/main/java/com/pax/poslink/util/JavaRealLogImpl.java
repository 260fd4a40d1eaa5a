/*
 * Writes each log call as one timestamped line, followed by the stack trace if there is one,
 * appended to a file per day under path(). The path, prefix and log days come from the
 * SubLogSetting when one is given, otherwise from the static LogSetting. configure creates the
 * directory, and deleteExpiredLog removes files by the date in their names. Each write opens and
 * closes the file, so no handle is held between calls, and write errors are ignored.
 */
package com.pax.poslink.util;

import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plain Java logger: appends each line to path/prefix + yyyyMMdd + .log and removes files older
 * than the log days setting.
 */
public class JavaRealLogImpl implements RealLog {
    /**
     * When this is null, the static LogSetting values are used instead.
     */
    private SubLogSetting subSetting;

    public JavaRealLogImpl() {
    }

    public JavaRealLogImpl(SubLogSetting subSetting) {
        this.subSetting = subSetting;
    }

    /**
     * Whole days from one date to the other.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        // Truncates toward zero, so 47 hours gives 1. An end date before the start date gives a
        // negative count.
        return (int) ((endDate.getTime() - startDate.getTime()) / (24L * 60 * 60 * 1000));
    }

    private String path() {
        return subSetting != null ? subSetting.getLogFilePath() : LogSetting.getOutputPath();
    }

    private String prefix() {
        return subSetting != null ? subSetting.getLogFileName() : LogSetting.getLogFileName();
    }

    private String days() {
        return subSetting != null ? subSetting.getLogDays() : LogSetting.getLogDays();
    }

    @Override
    public void configure() {
        File dir = new File(path());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void deleteExpiredLog() {
        // listFiles returns null when the directory is missing or cannot be read.
        File[] files = new File(path()).listFiles();
        int saveDays;
        try {
            saveDays = Integer.parseInt(days());
        } catch (NumberFormatException e) {
            // A setting that is not a number turns pruning off.
            return;
        }
        // A setting of 0 keeps every file.
        if (files == null || saveDays == 0) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (File file : files) {
            String name = file.getName();
            // At least 12 chars are needed to slice the 8-digit date that sits before ".log". With
            // saveDays 7, a file dated 8 whole days ago is deleted, while one 7 days and some
            // hours old is kept because the gap is 7, not more than 7. Names that do not parse are
            // skipped.
            if (file.isFile() && name.startsWith(prefix()) && name.endsWith(".log") && name.length() >= 12) {
                try {
                    Date date = sdf.parse(name.substring(name.length() - 12, name.length() - 4));
                    if (getGapCount(date, new Date()) > saveDays) {
                        file.delete();
                    }
                } catch (java.text.ParseException ignored) {
                }
            }
        }
    }

    private void write(String msg, Throwable tr) {
        // The file name takes the date at write time, so after midnight lines go into a new file.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(path(), prefix() + day + ".log");
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void error(String msg, Throwable tr) {
        write(msg, tr);
    }

    @Override
    public void error(String msg) {
        write(msg, null);
    }

    @Override
    public void info(String msg) {
        write(msg, null);
    }
}
