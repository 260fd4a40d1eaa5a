/*
 * Polls the saved Wi-Fi configurations and publishes a true flag as WifiConfigs data when they
 * differ from the last seen set; the list itself is not published. onStart records the baseline
 * before polling begins and onStop discards it.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigEntry;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigHelper;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.BooleanMonitorData;

import java.util.List;

class WifiConfigObserver extends ObserverBase
{

    public WifiConfigObserver(MonitorHost monitorHost)
    {
        super(monitorHost, new MonitorId[] { MonitorId.WifiConfigs });
    }

    @Override
    protected ObserverTask createObserverTask()
    {
        return new WifiConfigTask();
    }

    class WifiConfigTask extends PollingTask
    {
        private List<WifiConfigEntry> lastConfigs = null;

        public WifiConfigTask()
        {
            super(8000);
        }

        @Override
        protected void onStart()
        {
            // Taking the baseline before super.onStart means the first tick reports only changes
            // made after the start, not the state already present.
            lastConfigs = WifiConfigHelper.getConfigurations();
            super.onStart();
        }

        @Override
        protected void onTick()
        {
            List<WifiConfigEntry> configs = WifiConfigHelper.getConfigurations();
            if (hasChanged(configs) == true)
            {
                lastConfigs = configs;
                publishData(MonitorId.WifiConfigs, new BooleanMonitorData(true));
            }
        }

        private boolean hasChanged(List<WifiConfigEntry> configs)
        {

            if (lastConfigs == null)
                return true;

            // List equality compares entries in order using WifiConfigEntry.equals, so the same
            // entries in a new order also count as a change.
            return !lastConfigs.equals(configs);
        }

        @Override
        protected void onStop()
        {
            super.onStop();
            lastConfigs = null;
        }

    }
}
