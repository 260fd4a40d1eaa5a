/*
 * Turns a native crash report into a NativeCrashException and hands it to the registered
 * CrashExceptionHandler, or throws it when no handler has been created.
 */
package com.ixnevan.teamviewerlib;

import com.ixnevan.corelib.logging.Logging;

/**
 * Class used to forward crash exception from native code layers to CrashExceptionHandler.
 */
public class NativeCrashHandler
{
    private static void makeCrashReport(String message, String cause, StackTraceElement[] nativeStackTrace, int threadId)
    {
        // A null trace leaves the array from the previous report in place, since the field is
        // static and shared by every instance.
        if (nativeStackTrace != null)
        {
            NativeCrashException.nativeStackTrace=nativeStackTrace;
        }
        NativeCrashException nativeException;
        if (cause != null && cause.length() != 0)
        {
            nativeException= new NativeCrashException(message,cause,threadId);
        }
        else
        {
            nativeException= new NativeCrashException(message,threadId);
        }

        CrashExceptionHandler handler=CrashExceptionHandler.getInstance();
        if (handler != null)
        {
            // The thread argument is null; the handler shown only forwards it to the previous
            // default handler.
            handler.uncaughtException(null,nativeException);
        }
        else
        {
            Logging.error("NativeCrashHandler","TVExceptionHandler is null");
            // no crash handler available, rethrow the exception
            throw nativeException;
        }
    }
}
