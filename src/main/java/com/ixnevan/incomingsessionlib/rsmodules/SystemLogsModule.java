/*
 * Streams device log lines to the remote side. canInitialize creates the buffers and, on a
 * background pool, loads up to 200 lines of existing logcat output and then clears logcat. After
 * start, each line from the SystemLogs monitor goes into two buffers: recentLines keeps the newest
 * 200 lines for a full request, and updateLines collects every line since the last request. Each
 * request snapshots a buffer and hands it to a shared single-thread executor. There
 * SystemLogsSender parses the lines, resolves process names through a small pid cache and sends
 * the JSON result on the logs stream.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import android.app.ActivityManager;
import android.content.Context;

import androidx.collection.LruCache;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.json.JsonFactory;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.incomingsessionlib.systemlogs.LogEntry;
import com.ixnevan.incomingsessionlib.systemlogs.LogParser;
import com.ixnevan.incomingsessionlib.systemlogs.ProcessNameResolver;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResultStatus;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.SystemLogResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.LogDataParam;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class SystemLogsModule extends RsModule {
    /**
     * Static and single-threaded, so the sends of all instances run one at a time in submission
     * order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final int listenerId = hashCode();
    private final LogParser logParser;
    /**
     * Maps pid to process name, with up to 15 entries. It is created in canInitialize, so canStop
     * needs initialization to have run first.
     */
    private LruCache<Integer, String> logCache = null;
    /**
     * Bounded to 200 lines. It backs full log requests and is not emptied when read.
     */
    private LogBuffer recentLines = null;
    /**
     * Unbounded. It holds the lines since the last full or update request and is emptied on every
     * read.
     */
    private LogBuffer updateLines = null;
    private final MonitorListener monitorListener = new MonitorListener() {
        @Override
        public void onMonitorData(int id, MonitorId monitorId, MonitorData data) {
            String line = (String) data.getValue();
            storeLogLine(line);
        }
    };

    public SystemLogsModule() {
        // Declares the log fields that access control may enable. Only the features enabled at
        // send time go into the JSON.
        super(RsModuleType.SystemLogs, 3L, getAccessControls());
        // The parser is given only the current year.
        logParser = new LogParser(Calendar.getInstance().get(Calendar.YEAR)); // only year is needed here
    }

    private final static ArrayList<RsModuleFeature> getAccessControls() {
        ArrayList<RsModuleFeature> accessControls = new ArrayList<>(5);
        accessControls.add(RsModuleFeature.MSL_LOGLEVEL);
        accessControls.add(RsModuleFeature.MSL_PID);
        accessControls.add(RsModuleFeature.MSL_MSG);
        accessControls.add(RsModuleFeature.MSL_TIMESTAMP);
        accessControls.add(RsModuleFeature.MSL_PROCESSNAME);
        return accessControls;
    }

    @Override
    protected boolean canInitialize() {
        setStreamType(RemoteStreamType.StreamType_RS_Logs);
        recentLines = new LogBuffer(200);
        updateLines = new LogBuffer();
        logCache = new LruCache<Integer, String>(15);
        // Runs off the calling thread, so initialization returns at once. Lines from the dump and
        // from the live monitor may interleave, which the synchronized LogBuffer methods allow.
        Dispatcher.CACHEDTHREADPOOL.post(new Runnable() {
            @Override
            public void run() {
                final List<String> dump = HelperFuncs.execLines("logcat -d -v threadtime -t 200");
                if (dump == null || dump.isEmpty()) {
                    Logging.error("ModuleSystemLogs", "dump is null or empty");
                    return;
                }
                for (String line : dump) {
                    storeLogLine(line);
                }
                // Clears the device log after the dump, so the same old lines are not loaded again
                // on a later initialization.
                HelperFuncs.execLines("logcat -c");
            }
        });
        return true;
    }

    @Override
    protected boolean canStart() {
        // Starting fails when the monitor refuses the listener registration.
        return LocalMonitor.getInstance().registerListener(MonitorId.SystemLogs, listenerId, monitorListener);
    }

    @Override
    protected boolean canStop() {
        LocalMonitor.getInstance().unregisterListener(MonitorId.SystemLogs, listenerId);
        logCache.evictAll();
        recentLines.clear();
        updateLines.clear();
        return true;
    }

    @Override
    public boolean handleCommand(Command cmd) {
        if (super.handleCommand(cmd)) {
            return true;
        }

        switch (cmd.getCommandType()) {
            case RSCmdGetSystemLog:
                sendSystemLog();
                return true;
            case RSCmdGetSystemLogUpdate:
                sendSystemLogUpdate();
                return true;
            default:
                return false;
        }
    }

    private void sendSystemLog() {
        // The buffer never holds more than 200 lines, so this copies the whole buffer and leaves
        // it intact. Clearing updateLines makes the next update start after this full snapshot.
        List<String> logLines = recentLines.takeLines(200, false);
        updateLines.clear();
        executor.execute(new SystemLogsSender(logLines, RSCommand.RSCmdGetSystemLog));
    }

    private void sendSystemLogUpdate() {
        // Takes and empties the pending lines atomically, so each line goes out in at most one
        // update.
        List<String> logLines = updateLines.takeAllLines();
        executor.execute(new SystemLogsSender(logLines, RSCommand.RSCmdGetSystemLogUpdate));
    }

    private void sendLogResponse(RSCommand requestCmdID, String logString) {
        Command cmd;
        ResultStatus status;
        // Only the two request types get a response. Any other command value sends nothing.
        switch (requestCmdID) {
            case RSCmdGetSystemLog:
                cmd = new Command(RSCommand.RSCmdGetSystemLogResponse);
                // A null or empty string means there were no lines or no JSON was built, which is
                // reported as failure without LogData.
                if (logString != null && logString.length() > 0) {
                    status = ResultStatus.success;
                    cmd.addParam(SystemLogResultParams.Result, status.getValue());
                    cmd.addParam(SystemLogResultParams.LogData, logString);

                } else {
                    status = ResultStatus.failure;
                    cmd.addParam(SystemLogResultParams.Result, status.getValue());
                }
                sendRsCommand(cmd, getStreamType());
                break;

            case RSCmdGetSystemLogUpdate:
                cmd = new Command(RSCommand.RSCmdSystemLogUpdate);
                // An update response carries no status, and it carries no LogData when nothing new
                // was logged.
                if (logString != null && logString.length() > 0) {
                    cmd.addParam(LogDataParam.LogData, logString);
                }
                sendRsCommand(cmd, getStreamType());
                break;
        }
    }

    private void storeLogLine(String line) {
        recentLines.addLine(line);
        updateLines.addLine(line);
    }

    /**
     * Holds lines newest first. addLine pushes at the head and drops the tail, which is the oldest
     * line, once the buffer is full.
     */
    static class LogBuffer {
        private final int capacity;
        private final LinkedList<String> lines = new LinkedList<String>();

        private LogBuffer(int capacity) {
            this.capacity = capacity;
        }

        // constructs unbounded buffer
        private LogBuffer() {
            this(Integer.MAX_VALUE);
        }

        synchronized private void addLine(String line) {
            // Checking for equality is enough because the list grows by only one line per call.
            if (lines.size() == capacity) {
                lines.pollLast();
            }
            lines.offerFirst(line);
        }

        synchronized private List<String> takeAllLines() {
            return takeLines(-1, true);
        }

        /**
         * The lines are newest first, so the tail sublist holds the oldest numberOfLines lines.
         * For example, with 5 lines and a count of 2, indices 3 and 4 are copied. A count of zero
         * or less, or one larger than the size, copies everything.
         */
        synchronized private List<String> takeLines(int numberOfLines, boolean emptyBuffer) {
            final int actualSize = lines.size();
            final List<String> asList;
            // construct sublist with last numberOfLines entries
            if (numberOfLines > 0 && numberOfLines <= actualSize) {
                // The sublist is copied into a new ArrayList, so the result stays valid after the
                // buffer is cleared or changed.
                asList = new ArrayList<String>(lines.subList(actualSize - numberOfLines, actualSize));
            } else {
                asList = new ArrayList<String>(lines);
            }
            if (emptyBuffer) {
                lines.clear();
            }
            return asList;
        }

        synchronized private void clear() {
            lines.clear();
        }
    }

    /**
     * Runs on the executor. It turns one snapshot of lines into a JSON response and also serves as
     * the process-name resolver that the parser calls for each line.
     */
    class SystemLogsSender implements ProcessNameResolver, Runnable {
        private final List<String> logLines;
        /**
         * Filled once per run by buildLogJson before any line is parsed, and read by
         * resolveProcessName.
         */
        private List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
        private final RSCommand command;

        private SystemLogsSender(List<String> logLines, RSCommand command) {
            this.logLines = logLines;
            this.command = command;
        }

        @Override
        public void run() {
            String resultString = buildLogJson(logLines);
            sendLogResponse(command, resultString);
        }

        private String buildLogJson(List<String> logLines) {
            if (logLines == null || logLines.isEmpty()) {
                Logging.error("ModuleSystemLogs", "parseRawListToJSONString: no input");
                return null;
            }
            // The running processes are taken once per batch, so every line in it is resolved
            // against the same snapshot.
            runningProcesses = fetchRunningProcesses();
            List<LogEntry> processedLogLines = new LinkedList<LogEntry>();
            for (String sLine : logLines) {
                // Lines the parser cannot handle come back as null and are skipped.
                LogEntry entry = logParser.parse(this, sLine);
                if (entry != null) {
                    processedLogLines.add(entry);
                }
            }
            // Only the enabled features are emitted. A null result leads to a failure response, or
            // to an empty update.
            JSONObject systemLogData = JsonFactory.createSystemLogData(getEnabledFeatures(), processedLogLines);
            String resultString = null;
            if (systemLogData != null) {
                // convert JSON to string
                resultString = systemLogData.toString();
            }
            return resultString;
        }

        @Override
        public String resolveProcessName(int pid) {
            // The cache is checked first, so pids seen in earlier batches resolve even when the
            // process list is unavailable.
            String cached = logCache.get(pid);
            if (cached != null) {
                return cached;
            }
            if (runningProcesses == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo pi : runningProcesses) {
                if (pi.pid == pid) {
                    // Only non-null names are cached, so a null name is looked up again on the
                    // next call.
                    if (pi.processName != null) logCache.put(pid, pi.processName);
                    return pi.processName;
                }
            }
            return null;
        }

        private List<ActivityManager.RunningAppProcessInfo> fetchRunningProcesses() {
            // The result is null when the activity service is unavailable, in which case every pid
            // not already cached resolves to null.
            ActivityManager am = (ActivityManager) AppContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                return am.getRunningAppProcesses();
            } else {
                Logging.error("ModuleSystemLogs", "can't get activity manager");
            }
            return null;
        }
    }
}
