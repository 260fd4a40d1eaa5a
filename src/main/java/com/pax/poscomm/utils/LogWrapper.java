/*
 * Configures a shared logging backend for the communication layer, on Android or plain Java,
 * through static methods on a LogWrapperBinding subclass. One of the two oneTime init methods must
 * run first: it creates the single LogConfig held in the static config field, filling its path and
 * file prefix from any directory and name set earlier, or from defaults. Later setLogDir and
 * setLogName calls rewrite that same config and hand it to the binding again. Max days are kept
 * statically so each reconfiguration reapplies them.
 */
package com.pax.poscomm.utils;

import android.content.Context;

import com.pax.log.LogWrapperBinding;
import com.pax.log.android.AndroidLogConfig;
import com.pax.log.config.LogConfig;
import com.pax.log.java.JavaLogConfig;

/**
 * Log相关操作
 *
 */
public class LogWrapper extends LogWrapperBinding {

    private static final String GLOBAL_TAG = "POSComm";
    private static final String LOG_FILE_PREFIX = "POSComm";

    /**
     * Remembered settings; they may be set before init and are read when the config is built.
     */
    private static int maxDays;
    private static int maxSize;
    private static String logDirPath;
    private static String logFileName;
    private static String defaultPath;

    private static LogConfig config;

    /**
     * 一次性初始化Android的版本
     */
    public static void oneTimeInitAndroid(Context context) {
        // Runs once per process: once config exists, later calls of either init method do nothing.
        if (config == null) {
            config = new AndroidLogConfig(context);
            defaultPath = context.getExternalFilesDir(null).getAbsolutePath();
            // 日志路径
            config.fileLogPath =
                    logDirPath != null && !logDirPath.isEmpty() ? logDirPath : defaultPath;
            config.fileNamePrefix =
                    logFileName != null && !logFileName.isEmpty() ? logFileName : LOG_FILE_PREFIX;
            setLogConfig(config);
            setTag(GLOBAL_TAG);
            setMaxDay(maxDays);
        }
    }

    /**
     * 一次性初始化Java的版本
     */
    public static void oneTimeInitJava() {
        if (config == null) {
            JavaLogConfig javaConfig = new JavaLogConfig();
            config = javaConfig;
            javaConfig.loggerName = "POSCommLogger";
            defaultPath = "poscomm_log";
            // Unlike the Android init, a non-null but empty directory is kept as given here.
            config.fileLogPath = logDirPath != null ? logDirPath : defaultPath;
            config.fileNamePrefix =
                    logFileName != null && !logFileName.isEmpty() ? logFileName : LOG_FILE_PREFIX;
            setLogConfig(config);
            setTag(GLOBAL_TAG);
            setMaxDay(maxDays);
        }
    }

    /**
     * 设置日志存储路径
     *
     * @param logDir 路径
     */
    public static void setLogDir(String logDir) {
        // initLogConfig gets the new directory with the current name before logDirPath is stored;
        // before init it only records the value.
        initLogConfig(logDir, logFileName);
        logDirPath = logDir;
    }

    /**
     * 设置日志名称
     *
     * @param logName 名称
     */
    public static void setLogName(String logName) {
        initLogConfig(logDirPath, logName);
        logFileName = logName;
    }

    /**
     * 获取日志存储路径
     *
     * @return 路径
     */
    public static String getLogFileParentPath() {
        // Needs an init method to have run, since config is null before that.
        return config.fileLogPath;
    }

    /**
     * 获取日志默认名称
     *
     * @return 日志名称
     */
    public static String getLogStartName() {
        return logFileName;
    }

    /**
     * 设置日志最大天数
     *
     * @param maxDays 最大存储的天数
     */
    public static void setLogMaxDay(int maxDays) {
        LogWrapper.maxDays = maxDays;
        setMaxDay(maxDays);
    }

    /**
     * 设置日志最大容量
     *
     * @param maxSize 最大容量
     */
    public static void setLogMaxSize(int maxSize) {
        LogWrapper.maxSize = maxSize;
        setMaxSize(maxSize);
    }

    /**
     * 初始化Log配置
     *
     * @param logDirPath      日志存储路径
     * @param logFileName     日志名称
     */
    public static void initLogConfig(String logDirPath, String logFileName) {
        if (config != null) {
            String logPath = logDirPath == null || logDirPath.isEmpty() ? defaultPath : logDirPath;
            String fileName =
                    logFileName == null || logFileName.isEmpty() ? LOG_FILE_PREFIX : logFileName;
            // 日志路径
            config.fileLogPath = logPath;
            config.fileNamePrefix = fileName;
            setLogConfig(config);
            setMaxDay(maxDays);
        }
    }

    /**
     * The given config goes to the binding but is not stored in the static field, which keeps the
     * config built by init.
     */
    public static void initLogConfig(String model, LogConfig config) {
        setLogConfig(config);
        setTag(model);
    }

    public static void initLogLevel(int fileLogLevel, int logLevel) {
        setLogLevel(fileLogLevel, logLevel);
    }
}
