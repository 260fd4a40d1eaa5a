package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.ArrayList;

/**
 * Provides the monitor controllers
 */
public interface MonitorProvider
{
	/**
	 * returns the monitor controller for the given monitor type
	 */
	MonitorController getMonitor(MonitorId type);

	/**
	 * creates the monitor controller for the given monitor type
	 */
	MonitorController createMonitor(MonitorId type, MonitorHost listener);

	/**
	 * releases all monitor controllers
	 */
	void release();

	/**
	 * checks if a given monitor is supported by this provider
	 */
	boolean isSupported(MonitorId type);

	/**
	 * returns the monitor features supported by this provider
	 */
	ArrayList<RsModuleFeature> getSupportedFeatures();
}
