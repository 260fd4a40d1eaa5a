/*
 * Publishes the list of running app processes as ProcessList data each time its polling task
 * ticks. getProcessList queries the activity manager and is public and static, so it can also be
 * called outside the polling task.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import android.app.ActivityManager;
import android.content.Context;

import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.local.data.ObjectMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.ArrayList;
import java.util.List;

public class ProcessListObserver extends ObserverBase
{
    public ProcessListObserver(MonitorHost monitorHost)
    {
        super(monitorHost, new MonitorId[] { MonitorId.ProcessList });
    }

    @Override
    protected ObserverTask createObserverTask()
    {
        return new ProcessListTask();
    }

    public static MonitorData getProcessList()
    {
        List<ActivityManager.RunningAppProcessInfo> list = null;
        ActivityManager activityManager = (ActivityManager) AppContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
        list = activityManager.getRunningAppProcesses();
        // A null result from the activity manager is replaced by an empty list, so subscribers
        // always receive a list.
        if (list == null)
            list = new ArrayList<ActivityManager.RunningAppProcessInfo>(0);
        return new ObjectMonitorData(list);
    }

    class ProcessListTask extends PollingTask
    {
        public ProcessListTask()
        {
            // The argument passed to PollingTask; ServiceListTask uses the same 10000 and
            // WifiConfigTask uses 8000.
            super(10000);
        }

        @Override
        protected void onTick()
        {
            publishData(MonitorId.ProcessList, getProcessList());
        }
    };
}
