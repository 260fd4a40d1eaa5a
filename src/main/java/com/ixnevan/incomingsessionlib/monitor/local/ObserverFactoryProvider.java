package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;

/**
 * Provides the MonitorProvider for local observers
 */
class ObserverFactoryProvider
{
    public static MonitorProvider create()
    {
        // Every call builds a new, separate factory.
        return new ObserverFactory();   // the basic observer
    }


}
