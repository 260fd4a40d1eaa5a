/*
 * Writes to one file, named at construction, inside the directory that getLogsDir gives. Each log
 * call opens the file in append mode, writes one timestamped line and closes it again.
 */
package com.velmeren.isskit.Helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends tagged, timestamped lines to one file in the logs folder.
 */
public class FileLogger {
    private static final SimpleDateFormat sEntryDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private final File mFile;

    public FileLogger(String fileName) {
        mFile = new File(getLogsDir(), fileName);
    }

    public static String getLogsDir() {
        return AssetManager.getFilesDir();
    }

    public synchronized void log(String tag, String message) {
        String line;
        // SimpleDateFormat keeps mutable state in the instance, so the formatter that all loggers
        // share is used only under its own lock.
        synchronized (sEntryDateFormat) {
            line = String.format("%s %s: %s\n", sEntryDateFormat.format(new Date()), tag, message);
        }
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(line);
        } catch (IOException e) {
            // The failure is logged and the line is dropped; callers never see the exception.
            LogManager.log(e, "FileLogger failed to write " + mFile);
        }
    }
}
