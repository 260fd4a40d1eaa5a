package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;
import com.ixnevan.incomingsessionlib.monitor.MonitorSubscriptions;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;

import java.util.Map;

public class ObserverManager extends MonitorSubscriptions {
	
	protected static ObserverManager instance = null;
	
	private MonitorProvider factory = null;
	
	// Don't instantiate the class!
	private ObserverManager() {
		super(true);
	}
	
	// Static instance control
	public static ObserverManager getInstance() {
		// Unsynchronized, unlike destroy, so the single-instance rule holds only when called from
		// one thread.
		if (null == instance) {
			instance = new ObserverManager();
		}
		return instance;
	}
	
	// Static destructor
	public static synchronized void destroy() {
		if (null != instance) {
			// Subscriptions are cleared before the factory is dropped; the next getInstance starts
			// empty with a new factory.
			instance.reset(); // Clear the data subscriptions!
			instance.factory = null;
		}
		instance = null;
	}

	@Override
	protected MonitorProvider getProvider() {
		// Created lazily on first use, and again after destroy.
		if (null == factory) {
			factory = ObserverFactoryProvider.createFactory();
		}
		return factory;
	}


	// Explicitly allow access to the inherited monitor data from this class
	@Override
	public Map<MonitorId, MonitorData> getLastMonitorData() {
		return super.getLastMonitorData();
	}

}
