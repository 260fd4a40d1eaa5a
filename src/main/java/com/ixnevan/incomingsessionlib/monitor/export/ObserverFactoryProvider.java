/*
 * Returns a new BasicObserverFactory on each call, typed as the MonitorProvider interface.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;

class ObserverFactoryProvider {
	public static MonitorProvider createFactory() {
		return new BasicObserverFactory();
	}
}
