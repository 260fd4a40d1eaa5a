package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;

/**
 * Interface defining a listener for MonitorData, for a particular PeerId.
 */
public interface MonitorListener
{
	/**
	 * Called once per subscribed peer, with the peerId given at registerListener.
	 */
	void onMonitorData(int peerId, MonitorId type, MonitorData data);
}
