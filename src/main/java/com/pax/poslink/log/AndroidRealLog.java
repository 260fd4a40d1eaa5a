/*
 * Android RealLog backend that sends info and error messages to FileLogger and prunes old daily
 * log files. configure must run first: it creates the output directory and enables FileLogger with
 * the path and file-name prefix. Path, prefix and retention days come from the SubLogSetting
 * passed to the constructor or, when none is given, from the static LogSetting values.
 * deleteExpiredLog removes .log files whose name date is past the retention count.
 */
package com.pax.poslink.log;

import android.text.TextUtils;

import com.pax.poslink.LogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidRealLog implements RealLog {

    /**
     * Null when the object is built with the no-argument constructor, which makes every getter
     * fall back to LogSetting.
     */
    private SubLogSetting subSetting;

    public AndroidRealLog() {
    }

    public AndroidRealLog(SubLogSetting subSetting) {
        this.subSetting = subSetting;
    }

    private void removeExpiredFiles(File dir) {
        new String("");
        if (!dir.isDirectory()) {
            return;
        }
        Date currDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String fileNamePrefix = getLogFileName();
        // Retention is parsed from text. A value of 0 returns early, so no file is deleted, and a
        // non-numeric value throws NumberFormatException.
        int saveDays = Integer.parseInt(getLogDays());
        if (saveDays == 0) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only plain files named prefix + yyyyMMdd + .log qualify. The date is taken as the
            // eight characters just before the four-character .log suffix, and a name whose eight
            // characters do not parse is skipped.
            if (!files[i].isDirectory() && files[i].getName().startsWith(fileNamePrefix) && files[i].getName().endsWith(".log")) {
                // 根据文件名判断日期是否过期
                String fileDate = files[i].getName().substring(files[i].getName().length() - 8 - 4, files[i].getName().length() - 4);
                Date date = null;
                try {
                    date = sdf.parse(fileDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }

                if (JavaRealLogImpl.getGapCount(date, currDate) > saveDays) {
                    // 日志到期删除
                    files[i].delete();
                }
            }
        }
    }

    @Override
    public void configure() {
        String filePath = getLogFilePath();
        // A null, empty or one-character path skips setup entirely, leaving FileLogger in whatever
        // state it already had.
        if (!TextUtils.isEmpty(filePath) && filePath.length() > 1) {
            File file = new File(getLogFilePath());
            if (!file.exists()) {
                file.mkdirs();
            }

            FileLogger.init(true, filePath, getLogFileName());
        }
    }

    @Override
    public void deleteExpiredLog() {
        removeExpiredFiles(new File(getLogFilePath()));
    }

    private String getLogDays() {
        return this.subSetting != null ? this.subSetting.getLogDays() : LogSetting.getLogDays();
    }

    private String getLogFileName() {
        return this.subSetting != null ? this.subSetting.getLogFileName() : LogSetting.getLogFileName();
    }

    private String getLogFilePath() {
        return this.subSetting != null ? this.subSetting.getLogFilePath() : LogSetting.getOutputPath();
    }

    @Override
    public void error(String msg, Throwable tr) {
        FileLogger.exception(tr);
    }

    @Override
    public void error(String msg) {
        FileLogger.e("", msg);
    }

    @Override
    public void info(String msg) {
        FileLogger.i("", msg);
    }
}
