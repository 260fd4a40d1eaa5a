package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.incomingsessionlib.monitor.MonitorObserverFactory;

/**
 * Provides the MonitorObserverFactory for local observers
 */
class ObserverFactoryProvider
{
    public static MonitorObserverFactory create()
    {
        // Every call builds a new, separate factory.
        return new ObserverFactory();   // the basic observer
    }


}
