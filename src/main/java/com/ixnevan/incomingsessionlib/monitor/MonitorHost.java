package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;

/**
 * Interface defining a listener for MonitorData.
 */
public interface MonitorHost
{
	/**
	 * Receives data for one type; implementations fan it out per peer.
	 */
	void onData(MonitorId type, MonitorData data);
}
