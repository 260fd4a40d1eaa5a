/*
 * Wraps a native crash message and thread id in a RuntimeException whose stack trace lists native
 * frames from the static array before the Java frames; NativeCrashHandler must assign that array
 * before constructing one.
 */
package com.ixnevan.teamviewerlib;

/**
 * Class used to transform native crash reports in an usable format for CrashExceptionHandler
 */
public class NativeCrashException extends RuntimeException
{
    static StackTraceElement[] nativeStackTrace= new StackTraceElement[0];
    public NativeCrashException(String message, int threadId) {
        super(message+" in thread "+threadId);
    }

    public NativeCrashException(String message, String cause,
            int threadId)
    {
        super(message+" in thread "+threadId+"\n"+cause);
    }

    /**
     * Throwable's constructor calls this, so the static array is read during construction; with 3
     * native and 5 Java frames the result holds 7, as Java frame 0 is skipped.
     */
    @Override
    public Throwable fillInStackTrace()
    {
        super.fillInStackTrace();
        StackTraceElement[] javaStackTrace=getStackTrace();
        StackTraceElement[] fullStackTrace=
                new StackTraceElement[javaStackTrace.length+nativeStackTrace.length-1];
        int fillUpIndex=0;
        for (int i=0;i<nativeStackTrace.length;i++)
        {
            fullStackTrace[fillUpIndex++]=nativeStackTrace[i];
        }
        // skip the first Java stack trace element
        for (int i=1;i<javaStackTrace.length;i++)
        {
            fullStackTrace[fillUpIndex++]=javaStackTrace[i];
        }
        setStackTrace(fullStackTrace);
        return this;
    }
}
