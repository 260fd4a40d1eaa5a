/*
 * Holds one set of log settings: level, on/off flag, day count, file name and path. The level is
 * stored as a java.util.logging Level and converted to and from LOGLEVEL in the accessors. equals
 * and hashCode both cover all five fields, so two settings match only if every field matches.
 */
package com.pax.poslink.log;

import com.pax.poslink.LogSetting.LOGLEVEL;

import java.util.Objects;
import java.util.logging.Level;

public class SubLogSetting {

    /**
     * Defaults apply until a setter is called: INFO level (reported as DEBUG), logging enabled,
     * "30", "POSLog" and ".".
     */
    private Level level = Level.INFO;
    private boolean loggable = true;
    private String logDays = "30";
    private String fileName = "POSLog";
    private String filePath = ".";


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubLogSetting that = (SubLogSetting) o;
        return loggable == that.loggable &&
                Objects.equals(level, that.level) &&
                Objects.equals(filePath, that.filePath)
                && Objects.equals(fileName, that.fileName)
                && Objects.equals(logDays, that.logDays);
    }

    public String getLogDays() {
        return logDays;
    }

    public String getLogFileName() {
        return fileName;
    }

    public String getLogFilePath() {
        return filePath;
    }


    /**
     * Only SEVERE maps to ERROR. INFO and any other Level both report DEBUG.
     */
    public LOGLEVEL getLogLevel() {

        if (level.equals(Level.SEVERE)) {
            return LOGLEVEL.ERROR;
        }

        if (level.equals(Level.INFO)) {
            return LOGLEVEL.DEBUG;
        }

        return LOGLEVEL.DEBUG;
    }


    @Override
    public int hashCode() {
        return Objects.hash(loggable, level, filePath, fileName, logDays);
    }

    public boolean isbLoggable() {
        return loggable;
    }

    public void setLogDays(String logDays) {
        this.logDays = logDays;
    }

    public void setLogFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLogFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * ERROR maps to SEVERE and DEBUG maps to INFO. Any other LOGLEVEL value leaves the current
     * level unchanged, because the switch has no default case.
     */
    public void setLogLevel(LOGLEVEL level) {

        switch (level) {
            case ERROR:
                this.level = Level.SEVERE;
                break;
            case DEBUG:
                this.level = Level.INFO;
                break;
        }
    }

    public void setbLoggable(boolean loggable) {
        this.loggable = loggable;
    }
}
