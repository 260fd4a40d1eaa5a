/*
 * Keeps one process-wide subscription hub for local device monitors and builds its observer
 * provider lazily on first use. getInstance creates the hub on demand. release resets it and drops
 * both the hub and its provider, so the next getInstance starts over with a fresh provider.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;
import com.ixnevan.incomingsessionlib.monitor.MonitorSubscriptions;

/**
 * Gathers information on the local device and makes it somehow available to other components.
 */
public class LocalMonitor extends MonitorSubscriptions
{

    private MonitorProvider factory = null;

    private static LocalMonitor instance = null;

    private LocalMonitor()
    {
        super(false);
    }


    static synchronized public MonitorSubscriptions getInstance()
    {
        if (instance == null)
            instance = new LocalMonitor();
        return instance;
    }

    @Override
    protected MonitorProvider getProvider()
    {
        if (factory == null)
            factory = ObserverFactoryProvider.create();
        return factory;
    }

    public static synchronized void release()
    {
        if (instance != null)
        {
            instance.reset();
            instance.factory = null;
        }
        instance = null;
    }
}
