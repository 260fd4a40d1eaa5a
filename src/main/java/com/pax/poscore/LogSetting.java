/*
 * Holds log settings for the POS library and forwards each change to POSProtocol as it is set. The
 * static init flag makes only the first constructed instance push the default directory, name,
 * days and size; later instances start from the same field defaults without resending them. The
 * logging level is applied only while logging is enabled.
 */
package com.pax.poscore;

import com.pax.posproto.POSProtocol;

public class LogSetting {
     private static boolean init;
    private String fileName = "POSLog";
    private String filePath = "";
    private int days = 30;
    private int maxSize = 0;
    private boolean enable = false;
    private LogLevel level = LogLevel.DEBUG;

    /**
     * Numeric level sent to POSProtocol; 0 matches the DEBUG default.
     */
    private int logLevel = 0;

    public LogSetting() {
        if (!init) {
            setLogDirFile();
            setLogMaxDay();
            setLogMaxSize();
            init = true;
        }
    }

    private void setLogDirFile() {
        POSProtocol.setLogDirFile(filePath, fileName);
    }

    private void setLogMaxDay() {
        POSProtocol.setLogMaxDay(days);
    }

    private void setLogMaxSize() {
        POSProtocol.setLogMaxSize(maxSize);
    }

    public int getDays() {
        return days;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public LogLevel getLevel() {
        return level;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setDays(int days) {
        // Negative values are ignored, but the current days are still resent; setMaxSize works the
        // same way.
        if (days >= 0) {
            this.days = days;
        }
        setLogMaxDay();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        // Disabling sends 8 instead of the stored level; enabling sends logLevel from the last
        // setLevel.
        POSProtocol.setLogLevel(enable ? logLevel : 8);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        setLogDirFile();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        setLogDirFile();
    }

    public void setLevel(LogLevel level) {
        // DEBUG maps to 0 and ERROR to 5; while disabled the value is only stored and applied by a
        // later setEnable(true).
        switch (level) {
            case DEBUG: {
                logLevel = 0;
                break;
            }
            case ERROR: {
                logLevel = 5;
                break;
            }
            default: {
                throw new IllegalStateException("Unexpected level: " + level);
            }
        }
        this.level = level;
        if (isEnable()) {
            POSProtocol.setLogLevel(logLevel);
        }
    }

    public void setMaxSize(int maxSize) {
        if (maxSize >= 0) {
            this.maxSize = maxSize;
        }
        setLogMaxSize();
    }

    public enum LogLevel {
        ERROR,
        DEBUG
    }
}
