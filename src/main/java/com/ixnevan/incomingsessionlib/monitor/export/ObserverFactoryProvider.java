package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.ObserverFactory;

class ObserverFactoryProvider {
	public static ObserverFactory createFactory() {
		// Every call returns a new factory; ObserverManager caches one per instance.
		return new BasicObserverFactory();
	}
}
