/*
 * Formats and writes Android log entries. Tags are built as "IPP_" plus a module name plus an
 * optional caller tag; for exceptions the tag is "IPP_" plus a file_method_line string taken from
 * the stack trace. Messages get a month-day and millisecond-time prefix. The module shortcuts
 * (gld, gle, glw, dald, dale, dalw) only fix the module and delegate to d, e or w.
 */
package com.pax.gl.extprinter.impl;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

class AppLog {
    public static String buildTag(ELogModule module) {
        StringBuffer sb = new StringBuffer();
        sb.append("IPP_").append(module.name());
        return sb.toString();
    }

    public static String buildTag(ELogModule module, String tag) {
        StringBuffer sb = new StringBuffer();
        // Module GL with tag "Bitmap" gives "IPP_GL_Bitmap".
        sb.append("IPP_").append(module.name()).append("_").append(tag);
        return sb.toString();
    }

    public static String buildTag(Exception ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("IPP_").append(getDebugInfo(ex));
        return sb.toString();
    }

    public static String buildMsg(String msg) {
        StringBuffer sb = new StringBuffer();
        // A new formatter is made on each call, so threads share no formatter instance;
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        sb.append(format.format(new Date())).append(" ").append(msg);
        return sb.toString();
    }

    public enum ELogModule {
        GL, DAL,EMV, IPPI, IPPS, IPPSI
    }

    public static String getDebugInfo(Exception ex) {
        // Index 1 is the frame that called the method where the exception was created, not that
        // method itself. A trace with fewer than two frames throws ArrayIndexOutOfBoundsException.
        StackTraceElement traceElement = ex.getStackTrace()[1];
        return traceElement.getFileName() + "_" + traceElement.getMethodName() + "_" + traceElement.getLineNumber();
    }


    public static void gld(String tag, String msg) {
        d(ELogModule.GL, tag, msg);
    }

    public static void d(ELogModule module, String tag, String msg) {
        Log.d(buildTag(module, tag), buildMsg(msg));
    }

    public static void gle(String tag, String msg) {
        e(ELogModule.GL, tag, msg);
    }

    public static void e(ELogModule module, String tag, String msg) {
        Log.e(buildTag(module, tag), buildMsg(msg));
    }


    public static void glw(String tag, String msg) {
        w(ELogModule.GL, tag, msg);
    }

    public static void w(ELogModule module, String tag, String msg) {
        Log.w(buildTag(module, tag), buildMsg(msg));
    }

    public static void dald(String tag, String msg) {
        d(ELogModule.DAL, tag, msg);
    }

    public static void dale(String tag, String msg) {
        e(ELogModule.DAL, tag, msg);
    }

    public static void dalw(String tag, String msg) {
        w(ELogModule.DAL, tag, msg);
    }

    public static void e(Exception ex) {
        // A null exception message is appended as the text "null" by StringBuffer.append.
        Log.e(buildTag(ex), buildMsg(ex.getMessage()));
    }


}
