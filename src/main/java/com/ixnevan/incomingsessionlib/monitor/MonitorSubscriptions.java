package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans out data from one monitor per MonitorId to many peers; each peer holds at most one listener
 * per type, keyed by peerId.
 */
public abstract class MonitorSubscriptions
{
	/**
	 * Internal listener that receives data from the provider and distributes it among all
	 * registered listeners
	 */
	private final MonitorHost listener = new MonitorHost()
	{
		// Passed to createMonitor, so every controller reports through dispatchData.
		@Override
		public void onData(MonitorId type, MonitorData data)
		{
			dispatchData(type, data);
		}
	};

	/**
	 * True: Save the last sent data in lastDataByType<br />
	 * False: Don't store any data in lastDataByType
	 */
	private final boolean retainData;

	/**
	 * Maps MonitorType to their last dispatched monitor data.<br />
	 * null: retainData is false.<br />
	 * !null: Access is synchronized on the map.
	 */
	private final Map<MonitorId, MonitorData> lastDataByType;
	/**
	 * Maps each MonitorType to a list of listeners that are subscribed to this type
	 */
	private final Map<MonitorId, Map<Integer, MonitorListener>> observersByType;

	public MonitorSubscriptions(boolean retainData)
	{
		this.retainData = retainData;
		// Stays null without retention; every use below first checks retainData.
		this.lastDataByType = (this.retainData) ? new EnumMap<MonitorId, MonitorData>(MonitorId.class) : null;
		this.observersByType = new EnumMap<>(MonitorId.class);
	}

	/**
	 * Clears the list of observers
	 */
	public synchronized void reset()
	{
		getProvider().release();

		synchronized (observersByType)
		{
			observersByType.clear();

		}
		if (retainData)
		{
			synchronized (lastDataByType)
			{
				lastDataByType.clear();
			}
		}
	}

	/**
	 * calls {@link MonitorSubscriptions#registerListener(MonitorId, int, MonitorListener, boolean)}
	 * with immediately send to true
	 *
	 * @param type
	 *            The monitor type to subscribe to
	 * @param peerId
	 *            The peerId of the participant that subscribes to the monitor
	 * @return TRUE if activation of monitors succeeded FALSE otherwise
	 */
	public boolean registerListener(MonitorId type, int peerId, MonitorListener observer)
	{
		return registerListener(type, peerId, observer, true);
	}

	/**
	 * Adds the listener to the list of registered listeners of the specified monitor id.<br />
	 * This method ensures, that there is exactly one monitor per monitor type.<br />
	 * This method ensures that each registered listener, gets notified by any new monitor data.<br />
	 * If there is no monitor for the monitor id yet, it will create a new monitor.
	 *
	 * @param type
	 *            The monitor type to subscribe to
	 * @param peerId
	 *            The peerId of the participant that subscribes to the monitor
	 * @return TRUE if activation of monitors succeeded FALSE otherwise
	 */
	public boolean registerListener(MonitorId type, int peerId, MonitorListener observer, boolean immediately)
	{
		if (type == null || observer == null)
		{
			return false;
		}

		boolean success;

		MonitorProvider monitorProvider = getProvider();

		if (!monitorProvider.isSupported(type))
		{
			Logging.c("ObserverManager", "monitor type not supported!");

			return false;
		}

		// * First, subscribe to monitor

		// get a reference to an existing monitor
		MonitorController monitor = monitorProvider.getMonitor(type);
		if (monitor == null)
		{
			// The shared listener is handed over so this monitor's data reaches dispatchData.
			monitor = monitorProvider.createMonitor(type, listener);
			if (monitor == null)
			{
				return false;
			}
		}

		synchronized (observersByType)
		{
			// Enabling and inserting the listener under one lock keeps unregisterListener from
			// disabling the type in between.
			success = monitor.enable(type);
			if (success)
			{
				Map<Integer, MonitorListener> listeners = observersByType.get(type);
				if (listeners == null)
				{
					// Concurrent map because dispatchData iterates it outside the lock while peers
					// are added or removed.
					listeners = new ConcurrentHashMap<>(1, 0.75f, 2);
				}

				// A second subscription by the same peerId replaces its earlier listener for this
				// type.
				listeners.put(peerId, observer);
				observersByType.put(type, listeners);
			}
		}

		if (retainData && success && immediately)
		{
			MonitorData data;
			synchronized (lastDataByType)
			{
				data = lastDataByType.get(type);
			}

			// Replays the last cached value to the new subscriber only, on the caller's thread, so
			// it need not wait for the next update.
			if (data != null)
			{
				observer.onMonitorData(peerId, type, data);
			}
		}

		return success;
	}

	/**
	 * Removes the listener from the list of registered listeners of the specified monitor id.<br />
	 * If there is no more listener subscribed, the monitor will be disabled.<br />
	 *
	 * @param type
	 *            The type to unregister from
	 * @param peerId
	 *            The peerId of the participant that unsubscribes to the monitor
	 */
	public void unregisterListener(MonitorId type, int peerId)
	{
		if (type == null)
		{
			return;
		}

		MonitorProvider monitorProvider = getProvider();
		MonitorController monitor = monitorProvider.getMonitor(type);

		// Nothing to disable when no controller exists for this type.
		if (monitor == null || !monitor.supports(type))
		{
			return;
		}

		Map<Integer, MonitorListener> listeners;
		synchronized (observersByType)
		{
			listeners = observersByType.get(type);
			if (listeners != null)
			{
				// remove peerId from MonitorType
				if (listeners.remove(peerId) != null)
				{
					observersByType.put(type, listeners);
				}
			}

			// Checking and disabling under the same lock as registerListener's enable keeps a new
			// subscriber from being added in between.
			// Also reached when no one ever subscribed to this type; the monitor is disabled anyway.
			if (listeners == null || listeners.size() == 0)
			{
				// there is no more listener registered for this monitor
				monitor.disable(type);

				if (retainData)
				{
					// Drop cached data so a later subscriber never receives a value from before the
					// monitor was stopped.
					synchronized (lastDataByType)
					{
						lastDataByType.remove(type);
					}
				}
			}
		}
	}

	/**
	 * Unregisters the specified peer from the list of listeners for all monitor types<br />
	 * Deactivates any monitors that are no longer used after removing this peer.
	 *
	 * @param peerId
	 *            The peerId of the participant that is about to disconnect
	 */
	public void unsubscribe(int peerId)
	{
		final Set<MonitorId> monitorIds;
		synchronized (observersByType)
		{
			monitorIds = observersByType.keySet();
			if (monitorIds == null || monitorIds.isEmpty())
			{
				return;
			}
		}

		MonitorProvider monitorProvider = getProvider();
		MonitorController monitor;
		for (MonitorId monitorId : monitorIds)
		{
			Map<Integer, MonitorListener> listeners;
			synchronized (observersByType)
			{
				listeners = observersByType.get(monitorId);
				if (listeners != null)
				{
					// remove peerId from MonitorType
					if (listeners.remove(peerId) != null)
					{
						observersByType.put(monitorId, listeners);
					}
				}

				// Types whose map is missing or now empty are treated as unused and disabled, under
				// the lock, as in unregisterListener.
				if (listeners != null && listeners.size() != 0)
				{
					// found a monitor that is still in use
					continue;
				}

				// unused monitor found
				monitor = monitorProvider.getMonitor(monitorId);
				if (monitor != null)
				{
					monitor.disable(monitorId);

					if (retainData)
					{
						synchronized (lastDataByType)
						{
							lastDataByType.remove(monitorId);
						}
					}
				}
			}
		}
	}

	protected abstract MonitorProvider getProvider();

	public ArrayList<RsModuleFeature> getSupportedFeatures()
	{
		final MonitorProvider monitorProvider = getProvider();

		// Null when the subclass has no provider.
		return ((monitorProvider == null) ? null : monitorProvider.getSupportedFeatures());
	}

	/**
	 * Returns a cloned map of the last monitor data sent by the controllers.
	 *
	 * @return A copy of the last monitor data per monitor type
	 */
	public Map<MonitorId, MonitorData> getLastMonitorData()
	{
		if (!retainData)
		{
			// Only available when constructed with retainData true.
			throw new UnsupportedOperationException("getLastMonitorData() not supported on local observers");
		}

		synchronized (lastDataByType)
		{
			// Copy taken under the lock so callers can iterate without holding it.
			return new EnumMap<>(lastDataByType);
		}
	}

	private void dispatchData(MonitorId type, MonitorData data)
	{
		if (type == null || data == null)
		{
			return;
		}

		if (retainData)
		{
			synchronized (lastDataByType)
			{
				// Cached even when no listener is registered, so a later registerListener can replay
				// it.
				lastDataByType.put(type, data);
			}
		}

		Map<Integer, MonitorListener> observers = null;

		// get listeners with lock
		synchronized (observersByType)
		{
			observers = observersByType.get(type);

			if (observers == null)
			{
				Logging.d("ObserverManager", "Could not send monitor data: No listener registered.");
				return;
			}
		}

		// send data, no lock needed
		for (Integer peerId : observers.keySet())
		{
			MonitorListener listener = observers.get(peerId);

			if (listener != null)
			{
				listener.onMonitorData(peerId, type, data);
			}
		}
	}
}
