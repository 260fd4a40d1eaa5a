/*
 * Writes log lines through a RealLog, which is either a shared static default or a per-instance
 * sink built from a SubLogSetting, and offers static helpers that hex-format wire data and report
 * the calling file, method and line. Level, path and the on/off switch come from the SubLogSetting
 * when one is given, and otherwise from the global LogSetting. initLog configures the sink that
 * applies, and writeLog runs it again when LogSetting flags a changed path or file name. Configure
 * calls and writes synchronize on Log.class, so they do not overlap.
 */
package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log {

	public static final int CONVERT_HEX_SEND = 0;
	public static final int CONVERT_HEX_RECV = 1;
	/**
	 * Shared sink for every Log built without a SubLogSetting and for exceptionLog; volatile so
	 * that a sink set by setRealLogImpl is seen by other threads.
	 */
	private static volatile RealLog defaultRealLog = new JavaRealLogImpl();
	/**
	 * Stays null with the no-argument constructor, and the one-argument constructor sets it
	 * together with subLogSetting, so either null check picks between per-instance and global
	 * settings.
	 */
	private RealLog realLog;
	private SubLogSetting subLogSetting;
	public Log() {
		initLog();
	}

	public Log(SubLogSetting subLogSetting) {
		this.subLogSetting = subLogSetting;
		realLog = new JavaRealLogImpl(subLogSetting);
		initLog();
	}

	private LogSetting.LOGLEVEL getLogLevel() {
		if (subLogSetting != null) {
			return subLogSetting.getLogLevel();
		}
		return LogSetting.getLevel();
	}

	private String getLogPath() {
		if (subLogSetting != null) {
			return subLogSetting.getLogFilePath();
		}
		return LogSetting.getOutputPath();
	}

	private boolean isLoggable() {
		if (realLog == null) {
			return LogSetting.isLoggable();
		}
		return subLogSetting.isbLoggable();
	}

	public static String _FILE_() {
		// Index 0 is this method itself, so index 1 is the method that called it, whose file name
		// is returned.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getFileName();
	}

	public static String _FUNC_() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getMethodName();
	}

	public static int _LINE_() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getLineNumber();
	}

	public static String convert2Hex(String source) {
		StringBuilder buffer = new StringBuilder();
		// Returns an empty string whenever global logging is off, before any conversion.
		if (!LogSetting.isLoggable()) return "";
		for(int i=0; i<source.length(); i++){
			// Control characters and anything above 127 become a bracketed two-digit hex pair
			// taken from the low eight bits, so a newline (10) prints as [0a] and 'é' (233) as
			// [e9]; 127 itself is kept unchanged.
			if(source.charAt(i)<32 || source.charAt(i) >127){
				buffer.append("[");
				buffer.append(Integer.toHexString((source.charAt(i)>>4)&0x000F));
				buffer.append(Integer.toHexString(source.charAt(i)&0x000F));
				buffer.append("]");
			}else{
				buffer.append(source.charAt(i));
			}
		}
		return buffer.toString();
	}

	public static String convert2Hex(String source, int type){
		String printmsg = convert2Hex(source);
		return type == CONVERT_HEX_SEND?"Send Message ="+printmsg:"Receive Message ="+printmsg;
	}

	public static String convert2Hex(byte[] buffer, int offset, int len, int type){
		return convert2Hex("", buffer, offset, len, type);
	}

	public static String convert2Hex(String before, byte[] buffer, int offset, int len, int type){
		try {
			// ISO-8859-1 maps each byte to the char with the same value 0..255, so each byte from
			// buffer[offset] to buffer[offset+len-1] reaches the hex conversion one for one.
			return convert2Hex(before+new String(buffer, offset, len,"iso-8859-1"), type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void exceptionLog(Throwable e) {
		// Takes file and line from the top frame of the throwable, the place where it was thrown.
		StackTraceElement stackTraceElement = e.getStackTrace()[0];
		String methodName = "{}ERROR:["+stackTraceElement.getFileName()+"-"+stackTraceElement.getLineNumber()
				+" ] "+e.getClass().getSimpleName()+" : "+e.getMessage();
		defaultRealLog.error(methodName, e);
	}

	public static void setRealLogImpl(RealLog realLog) {
		Log.defaultRealLog = realLog;
		// The new sink is stored before configure runs, and configuring under the class lock keeps
		// this from overlapping initLog or writeLog.
		synchronized (Log.class) {
			Log.defaultRealLog.configure();
		}
	}

	public void initLog() {
		try {
			synchronized (Log.class) {
				// A per-instance sink is configured on its own and leaves the global needConfigure
				// flag alone; only the default-sink path clears it.
				if (realLog  != null) {
					realLog.configure();
					return;
				}
				Log.defaultRealLog.configure();
				LogSetting.setIsNeedConfigure(false);
			}
		} catch (Exception e) {
			exceptionLog(e);
		}
	}

	@Deprecated
	public void writeLog(int logLevel,String fileName,int lineNUm,String functionName,String message) {
		synchronized (Log.class) {
			if (null==message)return;
			//是否打印日志
			if(!isLoggable()) return;
			//是否有存储的路径
			File destDir = new File(getLogPath());
			// LogSetting raises this flag when the output path or file name changes, so the sink
			// is configured again before this message is written.
			if(LogSetting.isIsNeedConfigure()) {
				initLog();
			}
			// Nothing is written when the configured path is not an existing directory.
			if(!destDir.isDirectory()) {
				return;
			}
			// Levels compare by ordinal, ERROR 0 and DEBUG 1: when the level is ERROR, a DEBUG
			// call (1 > 0) is dropped, and when it is DEBUG, both kinds pass.
			if (logLevel > getLogLevel().ordinal()) {
				return;
			}

			message = LogUtil.filterLog(message);
			String threadId = String.valueOf(Thread.currentThread().getId());
			// ERROR messages go to error() and DEBUG messages go to info(), each line carrying the
			// thread id and the value of AbstractPosLink.getCurrentCom().
			if (logLevel == LogSetting.LOGLEVEL.ERROR.ordinal()) {
				String methodName = "{}ERROR:["+fileName+"-"+lineNUm
						+" ] "+functionName+" [ "+ threadId +" ] {"+AbstractPosLink.getCurrentCom()+"} :" + message;

				if (realLog != null) {
					realLog.error(methodName);
				} else {
					defaultRealLog.error(methodName);
				}
			}

			if (logLevel == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
				String methodName = "{}DEBUG:["+fileName+"-"+lineNUm
						+" ] "+functionName+" [ "+ threadId +" ] {"+AbstractPosLink.getCurrentCom()+"} :" + message;

				if (realLog != null) {
					realLog.info(methodName);
				} else {
					defaultRealLog.info(methodName);
				}
			}

			// Cleanup of expired files runs after each message that passes the checks above.
			if (realLog != null) {
				realLog.deleteExpiredLog();
			} else {
				defaultRealLog.deleteExpiredLog();
			}
		}
	}

}
