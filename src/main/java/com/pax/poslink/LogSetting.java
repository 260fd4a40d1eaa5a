/*
 * Keeps process-wide logging settings in static fields and copies the level and the on/off mode
 * onto a java.util.logging Logger named POSLink. Every setter marks the settings as configured,
 * even when it rejects its input. Changing the output path or file name raises needConfigure, so
 * Log configures its sink again on the next write. Two levels exist: ERROR maps to SEVERE and
 * DEBUG maps to INFO.
 */
package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {

	private static boolean loggable = true;
	private static Level level = Level.INFO;
	private static String outputPath = ".";

	private static String logFileName = "POSLog";

	private static String logDays = "30";
	private static boolean needConfigure;
	private static Logger logger = Logger.getLogger("POSLink");
	private static boolean configured;

	static {
		logger.setLevel(level);
	}

	public static synchronized LOGLEVEL getLevel(){
		// Any level other than SEVERE reads back as DEBUG; setLevel only ever stores SEVERE or
		// INFO.
		if (level.equals(Level.SEVERE)){
			return LOGLEVEL.ERROR;
		}else if(level.equals(Level.INFO)){
			return LOGLEVEL.DEBUG;
		}else {
			return LOGLEVEL.DEBUG;
		}
	}

	public static synchronized String getLogDays() {
		return logDays;
	}

	public static String getLogFileName() {
		return logFileName;
	}

	public static synchronized String getOutputPath(){
		return outputPath;
	}

	static boolean isConfigured() {
		return configured;
	}

	public static boolean isIsNeedConfigure() {
		return needConfigure;
	}

	public static synchronized boolean isLoggable() {
		return loggable;
	}

	public static void setIsNeedConfigure(boolean isNeedConfigure) {
		LogSetting.needConfigure = isNeedConfigure;
	}

	public static synchronized boolean setLevel(LOGLEVEL loglevel){
		configured = true;
		switch (loglevel){
			case ERROR:
				level = Level.SEVERE;
				break;
			case DEBUG:
				level = Level.INFO;
				break;
			default:
				return false;
		}
		logger.setLevel(level);
		return true;
	}

	public static synchronized boolean setLogDays(String logDays) {
		configured = true;
		int days = 0;
		try {
			days = Integer.parseInt(logDays);
		} catch (NumberFormatException e) {
			Log.exceptionLog(e);
			return false;
		}
		// -1 and any non-negative day count are accepted; a value that is not an integer is logged
		// and rejected, and the old value is kept.
		if (days < -1){
			return false;
		}
		LogSetting.logDays = logDays;
		return true;
	}

	public static boolean setLogFileName(String logfileName) {
		configured = true;
		if(logfileName == null || logfileName.length() == 0) {
			return false ;
		}
		// Setting the same name again does not force the sink to be configured again.
		if(!LogSetting.logFileName.equals(logfileName)){
			needConfigure = true;
		}
		LogSetting.logFileName = logfileName;
		return true;
	}

	public static synchronized boolean setLogMode(boolean isLoggable){
		configured = true;
		loggable = isLoggable;
		// Turning logging off sets the logger to OFF but keeps the stored level, which is applied
		// again when logging is turned back on.
		if (isLoggable){
			logger.setLevel(level);
		}else {
			logger.setLevel(Level.OFF);
		}
		return true;
	}

	public static synchronized boolean setOutputPath(String outputDir) {
		configured = true;
		if(outputDir == null || outputDir.length() == 0) {
			return false ;
		}
		if(!outputPath.equals(outputDir)){
			needConfigure = true;
		}
		outputPath = outputDir;
		return true;
	}

	public enum LOGLEVEL {
		ERROR,
		DEBUG,
	}

}
