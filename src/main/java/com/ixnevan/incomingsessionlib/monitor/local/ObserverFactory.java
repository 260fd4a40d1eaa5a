/*
 * Maps each supported monitor id to a lazily built local observer and caches it. createMonitor
 * builds the observer for one of six ids on first request and returns the same instance
 * afterwards. getMonitor only looks up what already exists. release destroys every built observer
 * and empties the map. The lookup, creation and release methods synchronize on the factory, so
 * concurrent requests for one id yield one instance.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorController;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates at most one observer per supported MonitorId and caches it until release.
 */
class ObserverFactory implements MonitorProvider
{
    private final Map<MonitorId, MonitorController> observers = new HashMap<MonitorId, MonitorController>();

    public ObserverFactory()
    {
        // Null placeholders mark which ids are supported, since isSupported only checks the keys,
        // and they let createMonitor tell a missing instance from an unknown id.
        observers.put(MonitorId.AppEvents, null);
        observers.put(MonitorId.ProcessList, null);
        observers.put(MonitorId.ServiceList, null);
        observers.put(MonitorId.SystemLogs, null);
        observers.put(MonitorId.Screenshot, null);
        observers.put(MonitorId.WifiConfigs, null);
    }

    @Override
    public ArrayList<RsModuleFeature> getSupportedFeatures()
    {
        // No feature list is kept here; any caller of this method gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupported(MonitorId type)
    {
        return observers.containsKey(type);
    }

    @Override
    public synchronized MonitorController getMonitor(MonitorId monitorId)
    {
        // Returns null both for an unsupported id and for a supported id whose observer has not
        // been created yet.
        return observers.get(monitorId);
    }

    @Override
    public synchronized MonitorController createMonitor(MonitorId monitorId, MonitorHost owner)
    {
        MonitorController observer = observers.get(monitorId);
        // A cached observer is returned as is, so the owner argument only takes effect on the
        // first call per id; later callers get the observer bound to the first owner.
        if (observer == null)
        {
            switch (monitorId)
            {
            
                case AppEvents:
                    observer = new AppEventObserver(owner);
                    observers.put(monitorId, observer);
                    break;
                case ServiceList:
                    observer = new ServiceListObserver(owner);
                    observers.put(monitorId, observer);
                    break;
                case ProcessList:
                    observer = new ProcessListObserver(owner);
                    observers.put(monitorId, observer);
                    break;
                case SystemLogs:
                    observer = new SystemLogObserver(owner);
                    observers.put(monitorId, observer);
                    break;
                case Screenshot:
                    observer = new ScreenshotObserver(owner);
                    observers.put(monitorId, observer);
                    break;
                case WifiConfigs:
                    observer = new WifiConfigObserver(owner);
                    observers.put(monitorId, observer);
                    break;

                default:
                {
                    // Unknown ids are logged and the method returns null without touching the map.
                    Logging.warning("LocalObserverFactoryBasic", "MonitorType " + monitorId.name() + " not supported");
                    break;
                }
            }
        }
        return observer;
    }

    @Override
    public synchronized void release()
    {
        for (MonitorController item : observers.values())
        {
            if (item != null)
            {
                item.destroy();
            }
        }
        // Clearing also drops the placeholders, so isSupported returns false for every id after
        // release.
        observers.clear();
    }

}
