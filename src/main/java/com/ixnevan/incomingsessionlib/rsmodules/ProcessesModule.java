/*
 * Tracks the device's running app processes and reports them, and changes to them, to a remote
 * peer. It can also stop processes and return an app's icon on request. A process-list request
 * builds a full snapshot in a pid-keyed registry, sends it, starts a repeating flush and
 * subscribes to process and service list updates from the local monitor. Each update is diffed
 * against the registry under a shared lock and recorded as started, altered or stopped pid keys,
 * which the flush task turns into one state-update command per interval. Stopping, icon lookup and
 * interval changes answer their own commands directly.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug;
import android.os.TransactionTooLargeException;
import android.util.SparseIntArray;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.MonitorSubscriptions;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.monitor.local.ProcessListObserver;
import com.ixnevan.incomingsessionlib.monitor.local.ServiceListObserver;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ImageFormat;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyParam;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyScreenshotResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ProcessChangeParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.DataResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResultStatus;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ErrorCode;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeysParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeysResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.CycleTimeParam;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ProcessesModule extends RsModule
{
    private static final String TAG = "ModuleProcesses";

    /**
     * Both operands are 10000, so the floor on the flush interval is 10000 ms.
     */
    public static final int MIN_UPDATE_INTERVAL = Math.min(10 * 1000, 10 * 1000);
    private static final int OWN_PID = android.os.Process.myPid(); // own process, protected from being stopped
    /**
     * Outcome of a stop request: keys holds the pids that were confirmed gone and is null on every
     * failure path.
     */
    static class StopResult
    {
        final ResultStatus status;
        final ErrorCode errorCode;
        final List<String> keys;

        StopResult(ResultStatus status, ErrorCode errorCode, List<String> keys)
        {
            this.status = status;
            this.errorCode = errorCode;
            this.keys = keys;
        }
    }

    /**
     * Identifies this module to the local monitor, both when registering listeners and when
     * unsubscribing in canStop.
     */
    final private int subscriberId;
    /**
     * Registry of the last known state of each process, keyed by the pid as a decimal string;
     * guarded by lock.
     */
    final private ModuleRegistry processes;
    // collection of pids
    private final List<String> startedPids = new ArrayList<String>();
    /**
     * Pids whose registry entry changed since the last flush; a pid is kept out of here while it
     * is still pending in startedPids.
     */
    private final List<String> alteredPids = new ArrayList<String>();
    /**
     * Pids that vanished since the last flush; only their keys are sent, since their registry
     * entries are already removed.
     */
    private final List<String> stoppedPids = new ArrayList<String>();

    /**
     * Flush period in milliseconds; handleSetUpdateInterval never sets it below
     * MIN_UPDATE_INTERVAL.
     */
    private int updateInterval = 10 * 1000;

    /**
     * Guards the registry and the three pending pid lists, which monitor callbacks, the command
     * thread and the flush task all touch.
     */
    private final Object lock = new Object();

    /**
     * Memory usage is only queried once this is true; collectProcesses sets it after its first
     * process pass and canStart resets it.
     */
    private boolean collectMemory;
    /**
     * True while the flush task is scheduled; read and written only while holding the
     * flushScheduler monitor.
     */
    private boolean monitoring = false;

    // handles the updates of the process list
    private MonitorListener processListListener = new MonitorListener() {
        // Receives process list snapshots from the local monitor and merges them into the
        // registry; any other monitor id is logged and dropped.
        @Override
        @SuppressWarnings("unchecked")
        public void onMonitorData(int session,
                MonitorId id,
                MonitorData info)
        {
            if(id != MonitorId.ProcessList)
            {
                Logging.error(ProcessesModule.TAG, "onMonitorData(): invalid type: " + id);
                return;
            }

            // The cast relies on the monitor delivering a list of RunningAppProcessInfo for the
            // ProcessList id.
            List<RunningAppProcessInfo> infos = (List<RunningAppProcessInfo>) info.getValue();

            handleProcessList(infos);
        }
    };    // process list changed

    // handles updates to  service list
    private MonitorListener serviceListListener = new MonitorListener() {
        // Receives running-service snapshots and updates the per-process service counts; only
        // registered when MP_SERVICE_COUNT is negotiated.
        @Override
        @SuppressWarnings("unchecked")
        public void onMonitorData(int session,
                MonitorId id,
                MonitorData info)
        {
            if(id != MonitorId.ServiceList)
            {
                Logging.error(ProcessesModule.TAG, "onMonitorData(): invalid type: " + id);
                return;
            }

            List<RunningServiceInfo> infos = (List<RunningServiceInfo>) info.getValue();

            handleServiceList(infos);
        }
    };

    /**
     * Periodic flush: turns the pending pid lists into JSON and sends them as a single state
     * update.
     */
    private Runnable flushTask = new Runnable()
    {

        @Override
        public void run()
        {
            // Each of these stays null when its list is empty or its JSON cannot be built, and a
            // null part is left out of the update.
            JSONObject started = null;
            JSONObject altered = null;
            JSONObject stopped = null;

            // create and send JSONs
            synchronized(lock)
            {
                if(startedPids.size() > 0)
                {
                    try
                    {
                        // Started and altered entries carry their current values from the
                        // registry.
                        started = processes.toJsonFor(startedPids);
                    }
                    catch(JSONException e)
                    {
                        // not much we can do here
                        Logging.error(TAG, "could not send started processes - internal error");
                    }
                }

                if(alteredPids.size() > 0)
                {
                    try
                    {
                        altered = processes.toJsonFor(alteredPids);
                    }
                    catch(JSONException e)
                    {
                        // not much we can do here
                        Logging.error(TAG, "could not send altered processes - internal error");
                    }
                }

                if(stoppedPids.size() > 0)
                {
                    try
                    {
                        // Stopped pids are no longer in the registry, so only their keys are sent,
                        // each mapped to a null value.
                        stopped = ModuleUtils.nullValuesJson(stoppedPids);
                    }
                    catch(JSONException e)
                    {
                        // not much we can do here
                        Logging.error(TAG, "could not send started processes - internal error");
                    }
                }

                // clear in any case to notify each change only once
                startedPids.clear();
                // Clearing even after a JSON failure drops those changes, so a bad entry is not
                // retried on every flush.
                alteredPids.clear();
                stoppedPids.clear();
            }

            // Sending happens outside the lock so that incoming monitor updates are not blocked by
            // the send.
            sendProcessStateUpdate(started, altered, stopped);
        }
    };

    /**
     * Drives flushTask at updateInterval; its monitor also serializes changes to the monitoring
     * flag.
     */
    private final RepeatingTask flushScheduler = new RepeatingTask(flushTask);

    public ProcessesModule()
    {
        super(RsModuleType.Processes, 3L, createFeatures());
        // Derived from the identity hash, which gives each module instance its own subscriber key.
        subscriberId = this.hashCode();
        processes = new ModuleRegistry();
    }

    /**
     * Resets the per-session flags, so the next collection starts again without memory data and
     * sets up a fresh schedule.
     */
    @Override
    protected boolean canStart()
    {
        collectMemory = false;
        monitoring = false;
        return true;
    }

    @Override
    protected boolean canInitialize()
    {
        setStreamType(StreamDefinitions.RemoteStreamType.StreamType_RS_Processes);
        return true;
    }

    /**
     * Unsubscribes first so no further monitor data arrives, then stops the flush and clears
     * monitoring so a later collection reschedules it.
     */
    @Override
    protected boolean canStop()
    {
        MonitorSubscriptions monitor = LocalMonitor.getInstance();

        monitor.unsubscribe(subscriberId);

        synchronized(flushScheduler)
        {
            flushScheduler.cancel();
            monitoring = false;
        }

        return true;
    }

    /**
     * The base class gets the command first; only the four process commands are handled here, and
     * anything else returns false.
     */
    @Override
    public boolean handleCommand(Command command)
    {
        if(super.handleCommand(command))
        {
            return true;
        }

        switch(command.getCommandType())
        {
            case RSCmdGetRunningProcesses:
                // Collection queries the package and activity managers for every process, so it
                // runs on a pool thread rather than the caller's.
                Dispatcher.CACHEDTHREADPOOL.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        collectProcesses();
                    }
                });
                return true;

            case RSCmdStopProcesses:
                handleStopProcesses(command);
                return true;

            case RSCmdGetProcessIcon:
                handleGetProcessIcon(command);
                return true;

            case RSCmdSetProcessUpdateInterval:
                handleSetUpdateInterval(command);
                return true;
        }

        return false;
    }

    /**
     * Offers nine features; the ones the peer negotiates decide which values handleProcessList
     * fills in and which commands are accepted.
     */
    private static ArrayList<RsModuleFeature> createFeatures()
    {
        ArrayList<RsModuleFeature> features = new ArrayList<RsModuleFeature>(10);
        features.add(RsModuleFeature.MP_NAME);
        features.add(RsModuleFeature.MP_PID);
        features.add(RsModuleFeature.MP_MEMORY_USED);
        features.add(RsModuleFeature.MP_SERVICE_COUNT);
        features.add(RsModuleFeature.MP_TYPE);
        features.add(RsModuleFeature.MP_STARTTIME);
        features.add(RsModuleFeature.MP_FUNC_GETICON);
        features.add(RsModuleFeature.MP_FUNC_STOPPROCESSES);
        features.add(RsModuleFeature.MP_FUNC_UPDATEINTERVAL);

        return features;
    }

    /**
     * Answers a process-list request with a full snapshot and then switches to incremental
     * updates. Steps run in order: clear the registry, merge the current process and service
     * lists, send the JSON, drop the pending lists and then start the flush and subscriptions.
     */
    @SuppressWarnings("unchecked")
    private void collectProcesses()
    {

        synchronized(lock)
        {
            // With an empty registry, every running process is treated as new in the merge below.
            processes.clearModules();
        }

        // initialise process list with current state
        List<RunningAppProcessInfo> infos = (List<RunningAppProcessInfo>) ProcessListObserver.getProcessList().getValue();
        handleProcessList(infos);
        // On the first request after a start, the merge above ran before this flag was set, so the
        // snapshot carries no memory values and they arrive with later updates.
        collectMemory = true;

        List<RunningServiceInfo> serviceInfos = (List<RunningServiceInfo>) ServiceListObserver.getServiceList().getValue();
        handleServiceList(serviceInfos);

        // build json and send
        try
        {
            // The full registry is sent here, which is why the pending lists filled by the merge
            // are cleared right after.
            JSONObject json = processes.toJson();
            sendProcessListResponse(ResultStatus.success, null, null, json.toString());
        }
        catch(JSONException e)
        {
            Logging.error(TAG, "handleRSCmdGetRunningProcesses: could not parse JSON");
            sendProcessListResponse(ResultStatus.failure, null, null, null);
        }

        // Without this clear, the next flush would report every process of the snapshot again as
        // started.
        synchronized(lock)
        {
            alteredPids.clear();
            startedPids.clear();
            stoppedPids.clear();
        }

        // subscribe permanently
        synchronized(flushScheduler)
        {
            // Only the first request schedules the flush; repeated requests resend the snapshot
            // but keep the existing schedule.
            if(!monitoring)
            {
                flushScheduler.cancel();
                flushScheduler.scheduleRepeating(updateInterval);
                monitoring = true;
            }
        }

        MonitorSubscriptions monitor = LocalMonitor.getInstance();

        monitor.registerListener(MonitorId.ProcessList, subscriberId, processListListener, false);

        // Service counts are only tracked when the peer negotiated them.
        if(isFeatureEnabled(RsModuleFeature.MP_SERVICE_COUNT))
        {
            monitor.registerListener(MonitorId.ServiceList, subscriberId, serviceListListener, false);
        }
    }

    /**
     * Result status is always sent; error code, description and data are added only when not null.
     */
    private void sendProcessListResponse(ResultStatus status,
            ErrorCode errorCode,
            String errorText,
            String data)
    {
        Command response = new Command(RSCommand.RSCmdGetRunningProcessesResponse);

        response.addParam(DataResultParams.result, status.getValue());

        if(errorCode != null)
        {
            response.addParam(DataResultParams.resultCode, errorCode.getValue());
        }

        if(errorText != null)
        {
            response.addParam(DataResultParams.resultDescription, errorText);
        }

        if(data != null)
        {
            response.addParam(DataResultParams.data, data);
        }

        sendRsCommand(response, getStreamType());
    }

    /**
     * Merges one process snapshot into the registry under the lock. A fresh state is built for
     * each process and compared with the registry. New pids are added and marked started, changed
     * ones are replaced and marked altered, and pids missing from the snapshot are removed and
     * marked stopped. Memory is refreshed afterwards.
     */
    private void handleProcessList(List<RunningAppProcessInfo> result)
    {
        synchronized(lock)
        {
            // Every pid of the snapshot is collected here to find the removed processes
            // afterwards.
            List<String> names = new ArrayList<String>(result.size());

            ActivityManager manager =
                    (ActivityManager) AppContextHelper.getSystemService(Activity.ACTIVITY_SERVICE);

            PackageManager packageManager = AppContextHelper.getContext().getPackageManager();

            for(RunningAppProcessInfo info : result)
            {
                PackageInfo details = null;

                if(packageManager == null)
                {
                    Logging.error(TAG, "could not get package manager. No process type info available");
                }
                else
                {
                    try
                    {
                        // Only the first package of the process decides its label and whether it
                        // counts as a system app.
                        details = packageManager.getPackageInfo(info.pkgList[0], 0);
                    }
                    catch(NameNotFoundException e)
                    {
                        // package has been deinstalled
                        Logging.error(TAG, "error retrieving activity information. No process type info available");
                    }
                    catch(RuntimeException e)
                    {
                        // A package query whose answer is too big for the binder transaction
                        // surfaces as a RuntimeException caused by TransactionTooLargeException;
                        // it is logged and the process goes on without package details.
                        if(e.getCause() instanceof TransactionTooLargeException)
                        {
                            Logging.warning(TAG, "PackageInfo query result was over the IPC transaction limit! (1MB)");
                        }
                        else
                        {
                            Logging.error(TAG, e.getMessage());
                        }
                    }
                }

                String strPID = String.valueOf(info.pid);
                names.add(strPID);

                // The fresh state holds only the values measured below; memory and service counts
                // are added to registry entries later by separate passes.
                ModuleState state = new ModuleState(strPID, getEnabledFeatures().size());

                if(isFeatureEnabled(RsModuleFeature.MP_NAME))
                {
                    if(details != null)
                    {
                        // The application label is preferred as the name; the raw process name is
                        // the fallback when the package could not be resolved.
                        String appName = packageManager.getApplicationLabel(details.applicationInfo).toString();

                        if(appName != null)
                            state.putParam(RsModuleFeature.MP_NAME, appName);
                        else
                            state.putParam(RsModuleFeature.MP_NAME, info.processName);
                    }
                    else
                    {
                        state.putParam(RsModuleFeature.MP_NAME, info.processName);
                    }
                }

                if(isFeatureEnabled(RsModuleFeature.MP_PID))
                {
                    state.putParam(RsModuleFeature.MP_PID, info.pid);
                }

                if(isFeatureEnabled(RsModuleFeature.MP_TYPE))
                {
                    if(details != null)
                    {
                        // Apps carrying FLAG_SYSTEM are reported as system apps and all others as
                        // installed; without package details the type is omitted.
                        if((details.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        {
                            state.putParam(RsModuleFeature.MP_TYPE, RsModuleFeature.AppSource.System.getCode());
                        }
                        else
                        {
                            state.putParam(RsModuleFeature.MP_TYPE, RsModuleFeature.AppSource.Installed.getCode());
                        }
                    }
                }

                ModuleState oldState = processes.getModule(strPID);

                if(oldState == null)
                {
                    // new process: add values for start time and other values that are only for newly added processes
                    if(isFeatureEnabled(RsModuleFeature.MP_STARTTIME))
                    {
                        // A result of 0 means the /proc entry was not found, and then the start
                        // time is left out.
                        long startTime = getProcessStartTime(strPID);
                        if(startTime != 0)
                        {
                            state.putParam(RsModuleFeature.MP_STARTTIME, startTime);
                        }
                    }

                    // The pid is added once to started even if several snapshots arrive before a
                    // flush.
                    processes.addModule(state);
                    if(!startedPids.contains(strPID))
                    {
                        startedPids.add(strPID);
                    }
                }
                else
                {
                    // The fresh state carries no measured start time for a known process, and the
                    // comparison below skips that key.
                    state.putParam(RsModuleFeature.MP_STARTTIME, null);
                    // process already existed in list: check for changed values

                    HashMap<RsModuleFeature, Object> newParams = state.getParams(); // params from list that has just been received
                    HashMap<RsModuleFeature, Object> oldParams = oldState.getParams(); // params from old list

                    boolean hasChanged = false;
                    // While a pid is still pending as started, its entry is not compared or
                    // replaced, since the next flush sends its full entry from the registry
                    // anyway.
                    if(!startedPids.contains(strPID))
                    {
                        // only check for changes if state can change from newly added to altered
                        for(RsModuleFeature feature : newParams.keySet())
                        {
                            Object newVal = newParams.get(feature);
                            Object oldVal = oldParams.get(feature);

                            // MP_STARTTIME is not compared
                            if(feature == RsModuleFeature.MP_STARTTIME)
                                continue;

                            // Only keys of the fresh state are compared, and the first difference
                            // is enough. For example, a name change from a process name to an app
                            // label marks the pid altered, while memory, which only the old entry
                            // holds, is ignored here.
                            if((oldVal == null) || (!oldVal.equals(newVal)))
                            {
                                hasChanged = true;
                                break;
                            }
                        }
                    }

                    if(hasChanged)
                    {
                        // The fresh state replaces the old entry when something changed.
                        processes.addModule(state);
                        if(!alteredPids.contains(strPID) && !startedPids.contains(strPID))
                            alteredPids.add(strPID);
                    }
                }
            }

            // now look if some had been removed
            Set<String> removedProcesses = new HashSet<String>(processes.getModuleNames());

            // Set difference of registry keys and current pids, e.g. registry {100, 200, 300} and
            // snapshot {100, 300} give {200}.
            removedProcesses.removeAll(names);

            for(String keyRemoved : removedProcesses)
            {
                processes.removeModule(keyRemoved);
                // remove from other lists
                if(startedPids.contains(keyRemoved))
                {
                    // A process that started and ended between two flushes is never reported at
                    // all.
                    startedPids.remove(keyRemoved);
                }
                else
                {
                    if(alteredPids.contains(keyRemoved))
                        alteredPids.remove(keyRemoved);
                    // Any pending altered flag is dropped, because only the stop matters to the
                    // peer.
                    stoppedPids.add(keyRemoved);
                }
            }

            // update memory values.
            if(collectMemory && isFeatureEnabled(RsModuleFeature.MP_MEMORY_USED))
            {
                if(manager == null)
                {
                    Logging.error(TAG, "could not retrieve memory data");
                }
                else
                {
                    // Registry keys all come from String.valueOf of an int pid, so parsing them
                    // back cannot fail.
                    Object[] keys = processes.getModuleNames()
                            .toArray();
                    String[] stringKeys = Arrays.copyOf(keys,
                            keys.length,
                            String[].class);
                    int[] pids = new int[stringKeys.length];
                    for(int i = 0; i < pids.length; i++)
                    {
                        pids[i] = Integer.parseInt(stringKeys[i]);
                    }

                    // One batched query returns the memory info in the same order as the pids
                    // array, which lets index i map back to stringKeys[i].
                    Debug.MemoryInfo[] memInfos = manager.getProcessMemoryInfo(pids);

                    // Both bounds are checked so that a shorter result array cannot cause an index
                    // error.
                    for(int i = 0; (i < memInfos.length) && (i < pids.length); i++)
                    {
                        boolean hasChanged = false; // tells whether value has changed
                        // compare memory
                        Integer oldVal = (Integer) processes.getModule(stringKeys[i])
                                .getParams()
                                .get(RsModuleFeature.MP_MEMORY_USED);
                        // Total PSS is reported in kilobytes.
                        int newVal = memInfos[i].getTotalPss();
                        // Comparing the boxed old value with an int unboxes it, so equal numbers
                        // count as unchanged.
                        if((oldVal == null) || (oldVal != newVal))
                        {
                            hasChanged = true;
                            processes.getModule(stringKeys[i])
                                    .putParam(RsModuleFeature.MP_MEMORY_USED, newVal);
                        }
                        // A memory change marks the pid altered unless it is already pending as
                        // altered or started.
                        if(hasChanged && !alteredPids.contains(stringKeys[i]) && !startedPids.contains(stringKeys[i]))
                        {
                            alteredPids.add(stringKeys[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts running services per pid outside the lock, then stores changed counts in the registry
     * under it. For example, services with pids 100, 100 and 200 give counts 100→2 and 200→1.
     */
    private void handleServiceList(List<RunningServiceInfo> result)
    {
        // count the running services per pid
        SparseIntArray serviceCounts = new SparseIntArray();
        for(RunningServiceInfo info : result)
        {
            int pid = info.pid;
            // SparseIntArray.get returns 0 for an absent key, so the first service of a pid yields
            // 1.
            serviceCounts.put(pid, serviceCounts.get(pid) + 1);
        }

        synchronized(lock)
        {
            for(int i = 0; i < serviceCounts.size(); i++)
            {
                int pid = serviceCounts.keyAt(i);
                String strPID = String.valueOf(pid);
                Integer count = serviceCounts.get(pid);
                ModuleState state = processes.getModule(String.valueOf(pid));
                // A pid not yet in the registry is skipped; its count is picked up by a later
                // service snapshot once the process has been added.
                if(state == null)
                {
                    Logging.debug(TAG, "updateServiceCount: could not compare count. process not listed yet");
                }
                else
                {
                    HashMap<RsModuleFeature, Object> params = state.getParams();
                    Integer oldCount = (Integer) params.get(RsModuleFeature.MP_SERVICE_COUNT);
                    // A first count or a different count marks the pid altered for the next flush.
                    if((oldCount == null) || !count.equals(oldCount))
                    {
                        params.put(RsModuleFeature.MP_SERVICE_COUNT, count);
                        alteredPids.add(strPID);
                    }
                }
            }
        }
    }

    /**
     * Sets the flush period from the command and answers with the interval actually in force.
     * Without the negotiated feature, it answers with a failure and the unchanged interval.
     */
    private void handleSetUpdateInterval(Command cmd)
    {
        if(!isFeatureEnabled(RsModuleFeature.MP_FUNC_UPDATEINTERVAL))
        {
            Logging.error(TAG, "handleRSCmdSetProcessUpdateInterval(): received command but feature not negotiated");
            sendUpdateIntervalResponse(ResultStatus.failure,
                    ErrorCode.invalidParameter,
                    "feature not negotiated",
                    updateInterval);
            return;
        }

        int newInterval = 0;
        IntValue cycleTime = cmd.getIntParam(CycleTimeParam.cycleTime);
        // The value is used only when the parameter's kind is positive; otherwise newInterval
        // stays 0 and is raised to the minimum below.
        if(cycleTime.kind > 0)
        {
            newInterval = cycleTime.value;
        }

        // Values under the floor are raised, e.g. 5000 becomes 10000 while 30000 stays 30000.
        updateInterval = (newInterval >= MIN_UPDATE_INTERVAL) ? newInterval : MIN_UPDATE_INTERVAL;

        synchronized(flushScheduler)
        {
            // A running flush is rescheduled at once; when not monitoring, the new interval takes
            // effect when collectProcesses next schedules the flush.
            if(monitoring)
            {
                flushScheduler.cancel();
                flushScheduler.scheduleRepeating(updateInterval);
            }
        }
        sendUpdateIntervalResponse(ResultStatus.success, null, null, updateInterval);
    }

    /**
     * Unlike the other responses, the cycle time is always added, so the peer always learns the
     * interval in force.
     */
    private void sendUpdateIntervalResponse(ResultStatus status,
            ErrorCode errorCode,
            String errorText,
            int cycleTime)
    {
        Command response = new Command(RSCommand.RSCmdSetProcessUpdateIntervalResponse);

        response.addParam(DataResultParams.result, status.getValue());

        if(errorCode != null)
        {
            response.addParam(DataResultParams.resultCode, errorCode.getValue());
        }

        if(errorText != null)
        {
            response.addParam(DataResultParams.resultDescription, errorText);
        }

        response.addParam(DataResultParams.data, cycleTime);

        sendRsCommand(response, getStreamType());
    }

    /**
     * Validates the feature, the uuid and the key list, then stops the processes under the lock
     * because stopping also removes registry entries. The uuid is echoed in every response sent
     * after it has been read.
     */
    private void handleStopProcesses(Command cmd)
    {
        if(!isFeatureEnabled(RsModuleFeature.MP_FUNC_STOPPROCESSES))
        {
            Logging.error(TAG, "handleRSCmdStopProcesses(): received command but feature not negotiated");
            sendStopProcessesResponse(ResultStatus.failure,
                    ErrorCode.invalidParameter,
                    "feature not negotiated",
                    null,
                    null);
            return;
        }

        StringParameter uuidParam = cmd.getStringParam(KeysParams.uuid);
        if(!uuidParam.hasData())
        {
            Logging.error(TAG, "Parameter uuid is missing!");
            sendStopProcessesResponse(ResultStatus.failure,
                    ErrorCode.missingParameter,
                    null,
                    null,
                    null);
            return;
        }
        final String uuid = uuidParam.data;

        List<String> keys = cmd.getListParameter(KeysParams.keys, ParameterSerializers.STRING_SERIALIZER);
        if((keys == null) || keys.isEmpty())
        {
            Logging.error(TAG, "Parameter keys is invalid!");
            sendStopProcessesResponse(ResultStatus.failure,
                    ErrorCode.invalidParameter,
                    null,
                    null,
                    uuid);
            return;
        }

        synchronized(lock)
        {
            StopResult result = stopProcesses(keys);

            sendStopProcessesResponse(result.status, result.errorCode, null, result.keys, uuid);
        }
    }

    /**
     * Parses the pids, refuses any request that names this app's own process, resolves the pids
     * against the running processes, kills each of their packages and keeps only the processes
     * that are really gone. Partial success is possible. For example, keys "100", "abc" and "200",
     * where 200 survives, give success with keys ["100"].
     */
    private StopResult stopProcesses(List<String> keys)
    {
        ActivityManager manager =
                (ActivityManager) AppContextHelper.getSystemService(Activity.ACTIVITY_SERVICE);

        if(manager == null)
        {
            Logging.error(TAG, "stopProcesses(): could not stop processes - cant get activity manager");
            return new StopResult(ResultStatus.failure, ErrorCode.unknown, null);
        }
        // Keys that are not numbers are dropped here without failing the request.
        List<Integer> pids = toPidList(keys);

        // One own pid anywhere in the list rejects the whole request before anything is killed.
        if (pids.contains(OWN_PID)) // prevent harakiri
        {
            Logging.warning(TAG, "We don't want to kill ourselves...");
            return new StopResult(ResultStatus.failure, ErrorCode.deniedBySelfProtection, null);
        }
        
        List<RunningAppProcessInfo> processToBeStopped = findRunningProcesses(manager, pids);
        if(processToBeStopped.isEmpty())
        {
            return new StopResult(ResultStatus.failure, ErrorCode.packageNotFound, null);
        }

        for(RunningAppProcessInfo info : processToBeStopped)
        {
            // killBackgroundProcesses takes a package name, so each package of the process is
            // passed.
            for(String pkg : info.pkgList)
            {
                // Every package that shares the process is killed, since a process can host
                // several packages.
                manager.killBackgroundProcesses(pkg);
            }
        }

        // Filters the list in place, so only processes absent from a fresh snapshot remain.
        verifyProcessesStopped(manager, processToBeStopped);
        if(processToBeStopped.isEmpty())
        {
            return new StopResult(ResultStatus.failure, ErrorCode.unknown, null);
        }

        List<String> stoppedKeys = new ArrayList<String>();
        for(RunningAppProcessInfo p : processToBeStopped)
        {
            String pid = String.valueOf(p.pid);
            // Removing the entry here keeps the next flush from reporting the pid as stopped; the
            // peer learns it from this response instead.
            processes.removeModule(pid);
            stoppedKeys.add(pid);
            Logging.info(TAG, "stopProcesses(): killed '" + p.processName + "' (" + pid + ")");
            triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_process_stopped, p.processName);
        }
        return new StopResult(ResultStatus.success, null, stoppedKeys);
    }

    /**
     * Keeps list order and skips keys that are not integers, so the result may be shorter than
     * keys or empty.
     */
    private List<Integer> toPidList(List<String> keys)
    {
        List<Integer> pids = new ArrayList<Integer>(keys.size());
        for(String sPid : keys)
        {
            try
            {
                pids.add(Integer.parseInt(sPid));
            }
            catch(NumberFormatException e)
            {
                Logging.error(TAG, "stopProcesses(): key " + sPid + " is no pid!");
            }
        }
        return pids;
    }

    /**
     * Uses one snapshot of running processes for all pids; pids not found are logged and left out.
     */
    private List<RunningAppProcessInfo> findRunningProcesses(ActivityManager manager, List<Integer> pids)
    {
        List<RunningAppProcessInfo> processToBeStopped = new ArrayList<RunningAppProcessInfo>(pids.size());
        List<RunningAppProcessInfo> rapList = manager.getRunningAppProcesses();
        for(Integer pid : pids)
        {
            RunningAppProcessInfo rapInfo = findProcessInfo(rapList, pid);
            if(rapInfo != null)
            {
                processToBeStopped.add(rapInfo);
            }
            else
            {
                Logging.warning(TAG, "stopProcesses(): Process " + pid.toString() + " not found!");
            }
        }
        return processToBeStopped;
    }

    /**
     * Linear search that returns the first entry with the pid, or null when none matches.
     */
    private RunningAppProcessInfo findProcessInfo(List<RunningAppProcessInfo> rapList, int pid)
    {
        RunningAppProcessInfo rapInfo = null;
        for(RunningAppProcessInfo rap : rapList)
        {
            if(pid == rap.pid)
            {
                rapInfo = rap;
                break;
            }
        }
        return rapInfo;
    }

    /**
     * Takes a new snapshot after the kills and removes every process that still appears in it, so
     * the caller's list is changed in place.
     */
    private void verifyProcessesStopped(ActivityManager manager, List<RunningAppProcessInfo> processToBeStopped)
    {
        List<RunningAppProcessInfo> verifyList = manager.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> it = processToBeStopped.iterator();
        while(it.hasNext())
        {
            RunningAppProcessInfo info = it.next();
            if(findProcessInfo(verifyList, info.pid) != null)
            {
                Logging.info(TAG, "stopProcesses(): '" + info.processName + "' (" + info.pid + ") was not stopped!");
                it.remove();
            }
        }
    }

    /**
     * Result status is always sent; the code, description, stopped keys and uuid are added only
     * when given.
     */
    private void sendStopProcessesResponse(ResultStatus status,
                                           ErrorCode errorCode,
                                           String errorText,
                                           List<String> keys,
                                           String uuid)
    {
        Command response = new Command(RSCommand.RSCmdStopProcessesResponse);

        response.addParam(KeysResultParams.result, status.getValue());

        if(errorCode != null)
        {
            response.addParam(KeysResultParams.resultCode, errorCode.getValue());
        }

        if(errorText != null)
        {
            response.addParam(KeysResultParams.resultDescription, errorText);
        }

        if(keys != null)
        {
            response.addParam(KeysResultParams.keys, keys, ParameterSerializers.STRING_SERIALIZER);
        }

        if(uuid != null)
        {
            response.addParam(KeysResultParams.uuid, uuid);
        }

        sendRsCommand(response, getStreamType());
    }

    /**
     * Answers an icon request for one pid key. The negotiated feature is checked first, then the
     * key, then the process lookup and then the icon, and each failure has its own error code.
     */
    private void handleGetProcessIcon(Command cmd)
    {
        if(!isFeatureEnabled(RsModuleFeature.MP_FUNC_GETICON))
        {
            Logging.error(TAG, "handleRSCmdGetProcessIcon(): received command but feature not negotiated");
            sendProcessIconResponse(ResultStatus.failure,
                    ErrorCode.invalidParameter,
                    "feature not negotiated",
                    null,
                    null,
                    null,
                    -1,
                    -1);
            return;
        }

        StringParameter p = cmd.getStringParam(KeyParam.key);

        // An empty key is treated as a missing parameter.
        if(p.length <= 0)
        {
            Logging.error(TAG, "handleRsCmdGetIcon(): key param missing");
            sendProcessIconResponse(ResultStatus.failure,
                    ErrorCode.missingParameter,
                    "missing parameter",
                    null,
                    null,
                    null,
                    -1,
                    -1);
            return;
        }

        String strPID = p.data;
        // The process name of the running pid is used as the package name for the icon lookup.
        String packageName = findProcessName(strPID);
        if (packageName == null)
        {
            // The key is echoed here so the peer can match the failure to its request.
            sendProcessIconResponse(ResultStatus.failure, ErrorCode.packageNotFound, null, strPID, null, null, -1, -1);
            return;
        }
        ModuleUtils.IconImage icon = loadProcessIcon(packageName);
        if (icon == null)
        {
            sendProcessIconResponse(ResultStatus.failure, ErrorCode.fileNotFound, null, strPID, null, null, -1, -1);
        }
        else
        {
            sendProcessIconResponse(ResultStatus.success,
                    null,
                    null,
                    strPID,
                    ImageFormat.png,
                    icon.data,
                    icon.width,
                    icon.height);
        }
    }

    /**
     * Returns the process name of the running process with this pid, or null when the manager is
     * unavailable, the key is not a number or no running process has that pid.
     */
    private String findProcessName(String strPID)
    {
        ActivityManager manager =
                (ActivityManager) AppContextHelper.getSystemService(Activity.ACTIVITY_SERVICE);

        if(manager == null)
        {
            Logging.error(TAG, "stopProcess(): could not stop processes - cant get activity manager");
            return null;
        }

        int pid;
        try
        {
            pid = Integer.parseInt(strPID);
        }
        catch(NumberFormatException nfex)
        {
            Logging.error(TAG, "NumberFormatException: key is not a valid integer: " + nfex.getMessage());
            return null;
        }

        List<RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
        String packageName = null;

        for(int i = 0; i < apps.size(); ++i)
        {
            RunningAppProcessInfo appInfo = apps.get(i);
            if(appInfo.pid == pid)
            {
                packageName = appInfo.processName;
                break;
            }
        }
        return packageName;
    }

    private ModuleUtils.IconImage loadProcessIcon(String packageName)
    {
        PackageManager packageManager = AppContextHelper.getContext().getPackageManager();
        if(packageManager == null)
        {
            Logging.error(TAG, "handleRsCmdGetIcon(): PackageManager is null");
            return null;
        }
        // Icons are requested at 36 by 36.
        return ModuleUtils.getAppIcon(packageManager, packageName, 36, 36);
    }

    /**
     * Each optional part is added only when set; passing -1 as width or height leaves that
     * dimension out.
     */
    private void sendProcessIconResponse(ResultStatus status,
                                         ErrorCode errorCode,
                                         String errorText,
                                         String key,
                                         ImageFormat format,
                                         byte[] data,
                                         int width,
                                         int height)
    {
        Command response = new Command(RSCommand.RSCmdGetProcessIconResponse);

        response.addParam(KeyScreenshotResultParams.result, status.getValue());

        if(errorCode != null)
        {
            response.addParam(KeyScreenshotResultParams.resultCode, errorCode.getValue());
        }

        if(errorText != null)
        {
            response.addParam(KeyScreenshotResultParams.resultDescription, errorText);
        }

        if(key != null)
        {
            response.addParam(KeyScreenshotResultParams.key, key);
        }

        if(format != null)
        {
            response.addParam(KeyScreenshotResultParams.format, format.getValue());
        }

        if(data != null)
        {
            response.addParam(KeyScreenshotResultParams.data, data);
        }

        if(width > 0)
        {
            response.addParam(KeyScreenshotResultParams.width, width);
        }

        if(height > 0)
        {
            response.addParam(KeyScreenshotResultParams.height, height);
        }

        sendRsCommand(response, getStreamType());
    }

    /**
     * Nothing is sent when all three parts are null, so a quiet interval produces no command.
     */
    private void sendProcessStateUpdate(JSONObject started, JSONObject altered, JSONObject stopped)
    {
        if((started == null) && (altered == null) && (stopped == null))
        {
            return;
        }

        Command update = new Command(RSCommand.RSCmdProcessStateUpdate);

        if(started != null)
        {
            update.addParam(ProcessChangeParams.startedProcesses,
                    started.toString());
        }

        if(altered != null)
        {
            update.addParam(ProcessChangeParams.alteredProcesses,
                    altered.toString());
        }

        if(stopped != null)
        {
            update.addParam(ProcessChangeParams.stoppedProcesses,
                    stopped.toString());
        }

        sendRsCommand(update, getStreamType());
    }

    /**
     * Returns the process age in whole seconds, measured from the last-modified time of its /proc
     * directory to now. For example, now 1,000,000 ms and modified at 400,000 ms give 600. It
     * returns 0 when the directory does not exist.
     */
    private long getProcessStartTime(String strPID)
    {
        File procDataFile = new File("/proc/" + strPID);

        if(procDataFile.exists())
        {
            long modTime = procDataFile.lastModified();

            return (System.currentTimeMillis() - modTime) / 1000;
        }
        Logging.error(TAG, "getStartTimeOfProcess(): file not found");
        return 0;
    }

    /**
     * This module handles no participant tool commands.
     */
    @Override
    public boolean handleToolCommand(ParticipantCommand toolCommand)
    {
        return false;
    }
}
