/*
 * Hooks into LeakCanary's DisplayLeakService after each heap analysis and logs every real,
 * non-excluded leak with its leak trace. On beta builds it also records an analytics event and
 * uploads the logs, but only the first time a given leaking class name is seen. The class names
 * already seen are cached in a static set. The set is loaded lazily from Settings as JSON and
 * written back in full each time a name is added.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velmeren.isskit.Helpers.LogManager;
import com.squareup.leakcanary.AnalysisResult;
import com.squareup.leakcanary.DisplayLeakService;
import com.squareup.leakcanary.HeapDump;

import java.lang.reflect.Type;
import java.util.HashSet;

public class LeakReportingService extends DisplayLeakService {
    /**
     * Shared by every instance in the process. It stays null until getReportedClasses first runs.
     */
    private static HashSet<String> sReportedClassNames = null;
    private static String REPORTED_LEAKED_CLASSES = "REPORTED_LEAKED_CLASSES";

    /**
     * Any read or parse failure is swallowed and leaves the cache null, which then becomes an
     * empty set. After that, every class is treated as not yet reported.
     */
    private HashSet<String> getReportedClasses() {
        if (sReportedClassNames == null) {
            try {
                String reportedClasses = Settings.getString(REPORTED_LEAKED_CLASSES);
                if (!TextUtils.isEmpty(reportedClasses)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashSet<String>>() {
                    }.getType();
                    sReportedClassNames = gson.fromJson(reportedClasses, type);
                }
            } catch (Exception e) {
            }
        }
        if (sReportedClassNames == null) {
            sReportedClassNames = new HashSet<>();
        }
        return sReportedClassNames;
    }

    /**
     * Adds the name to the cached set first and then serializes the whole set. A null or empty
     * name is never stored, so leaks without a class name upload logs every time.
     */
    private void storeLeakedClassName(String className) {
        if (!TextUtils.isEmpty(className)) {
            getReportedClasses().add(className);

            try {
                String json = new Gson().toJson(getReportedClasses());
                if (!TextUtils.isEmpty(json)) {
                    Settings.putString(json, REPORTED_LEAKED_CLASSES);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void afterDefaultHandling(HeapDump heapDump, AnalysisResult result, String leakInfo) {
        // Analyses that found no leak, and leaks matched by LeakCanary's exclusion rules, stop
        // here.
        if (result.leakFound && !result.excludedLeak) {
            this.reportLeak(result, leakInfo);
        }
    }

    private void reportLeak(AnalysisResult result, String fullDisplayName) {
        LogManager.log("Memory leak detected: %s", fullDisplayName);
        Exception exception = result.leakTraceAsFakeException();
        StackTraceElement[] stackTraceArr = exception.getStackTrace();
        LogManager.log(stackTraceArr);

        if (Settings.isBeta()) {
            DeviceManager.recordAnalyticsEvent("memory_leak_detected");

            HashSet<String> reportedClasses = getReportedClasses();

            // Checked before storing so that logs are sent only the first time a class name
            // appears.
            if (!reportedClasses.contains(result.className)) {
                storeLeakedClassName(result.className);

                LogManager.log("Uploading log file for leaked %s", result.className);
                Diagnostics.sendLogs(null);
            }
        }
    }
}
