package com.ixnevan.incomingsessionlib.monitor;

/**
 * Base class for monitors.
 */
public abstract class BaseMonitor extends ObserverTask
{

}
