// Stand-in for AnalysisResult of LeakCanary's analyzer (com.squareup.leakcanary:leakcanary-analyzer
// 1.6.3), which the registry does not serve while leakcanary-android and -watcher are: the result of
// a heap analysis that the listener service receives. Only the members the app reads.
package com.squareup.leakcanary;

import java.io.Serializable;

public final class AnalysisResult implements Serializable {
    public final boolean leakFound;
    public final boolean excludedLeak;
    public final String className;
    /**
     * Here a string; LeakCanary uses a LeakTrace.
     */
    public final String leakTrace;

    public AnalysisResult(boolean leakFound, boolean excludedLeak, String className, String leakTrace) {
        this.leakFound = leakFound;
        this.excludedLeak = excludedLeak;
        this.className = className;
        this.leakTrace = leakTrace;
    }

    /** The leak trace as an exception whose message names the leaked class and trace. */
    public RuntimeException leakTraceAsFakeException() {
        if (!leakFound) {
            throw new UnsupportedOperationException("No leak found");
        }
        // LeakCanary also sets a stack trace from the trace's elements.
        return new RuntimeException(className + " leaked: " + leakTrace);
    }
}
