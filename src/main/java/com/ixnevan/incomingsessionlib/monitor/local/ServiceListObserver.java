/*
 * Publishes the list of running services as ServiceList data each time its polling task ticks.
 * getServiceList builds the same data on demand and is static; the polling task repeats that query
 * inline rather than calling it.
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

import java.util.List;

public class ServiceListObserver extends ObserverBase
{
    public ServiceListObserver(MonitorHost monitorSubscriptions)
    {
        super(monitorSubscriptions, new MonitorId[] { MonitorId.ServiceList });
    }

    @Override
    protected ObserverTask createObserverTask()
    {
        return new ServiceListTask();
    }

    public static MonitorData getServiceList()
    {
        ActivityManager activityManager = (ActivityManager) AppContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
        // The activity manager returns at most 500 services; any beyond that limit are not
        // reported.
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(500);
        return new ObjectMonitorData(list);
    }

    class ServiceListTask extends PollingTask
    {
        public ServiceListTask()
        {
            // The same PollingTask argument as ProcessListTask, so both lists follow the same
            // schedule.
            super(10000);
        }

        @Override
        protected void onTick()
        {
            ActivityManager activityManager = (ActivityManager) AppContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
            // Same 500-entry cap as getServiceList, so polled and on-demand lists agree.
            List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(500);

            publishData(MonitorId.ServiceList, new ObjectMonitorData(list));
        }
    };
}
