/*
 * Turns package install, update and removal broadcasts into AppEvents monitor data. The observer
 * builds an AppEventReceiver as its task. The receiver registers a filter for the package added
 * and removed actions. For each matching broadcast it publishes one PackageChangeEvent wrapped in
 * ObjectMonitorData. A package update arrives as a removed broadcast followed by an added one,
 * both flagged as replacing, and only the added one is published, as replaced.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import android.content.Intent;
import android.content.IntentFilter;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.BroadcastTask;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.local.data.ObjectMonitorData;
import com.ixnevan.incomingsessionlib.monitor.local.data.PackageChangeEvent;

class AppEventObserver extends ObserverBase
{
    public AppEventObserver(MonitorHost monitorHost)
    {
        super(monitorHost, new MonitorId[] { MonitorId.AppEvents });
    }

    @Override
    protected ObserverTask createObserverTask()
    {
        return new AppEventReceiver();
    }

    private static IntentFilter createFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as their data, and an IntentFilter with no data
        // scheme does not match intents that have data, so without this line nothing would be
        // received.
        filter.addDataScheme("package");
        return filter;
    }

    class AppEventReceiver extends BroadcastTask
    {
        public AppEventReceiver()
        {
            super(createFilter());
        }

        @Override
        protected void onBroadcast(Intent intent)
        {
            String action = intent.getAction();
            // The scheme-specific part of a package: URI is the bare package name, e.g.
            // package:org.sample.app gives org.sample.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED))
            {
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == true)
                    publishData(MonitorId.AppEvents, new ObjectMonitorData(new PackageChangeEvent(packageName, PackageChangeEvent.PackageChangeType.replaced)));
                else
                    publishData(MonitorId.AppEvents, new ObjectMonitorData(new PackageChangeEvent(packageName, PackageChangeEvent.PackageChangeType.installed)));
            }
            else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                // A replacing removal is the first half of an update; skipping it leaves the
                // following replacing addition to report the update once.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false)
                    publishData(MonitorId.AppEvents, new ObjectMonitorData(new PackageChangeEvent(packageName, PackageChangeEvent.PackageChangeType.removed)));
            }
            else
            {
                // should never happen if intent filter is set up correctly
                Logging.info("MonitorAppEvent", "onReceiveBroadcast(): invalid intent: action=" + intent.getAction());
            }
        }

        @Override
        protected void onRegistered(Intent intent)
        {
        }

        @Override
        protected void resetState()
        {
        }
    }
}
