package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Defines the expected behavior of a monitor. A monitor can be enabled or disabled. It feeds its
 * listener with monitor data. Each instance supports a group of {@link MonitorId}s.<br />
 * <br />
 * This class keeps track of the enabled {@link MonitorId}s and passes data of these types to the
 * listener. Instead of extending this class directly, better try using {@link ObserverBase} with a
 * {@link BroadcastTask} or a {@link PollingTask}.<br />
 * <br />
 * Do NOT spawn threads from within this context Just create {@link Runnable}s or {@link AsyncTask}s and execute them
 * to post work into the thread available in this context.
 */
public abstract class MonitorController
{
	/**
	 * The listener that receives the monitor data, used in {@link MonitorController#publishData(MonitorId, MonitorData)}
	 */
	private final MonitorHost listener;

	/**
	 * Map of all supported MonitorTypes of this monitor mapped to their enabled state.
	 */
	private final Map<MonitorId, Boolean> enabledTypes;

	/**
	 * A static single thread executor for delivering monitor data in order.
	 */
	private final static Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Creates a new MonitorController.
	 *
	 * @param types
	 *            The MonitorTypes that the implementing monitor supports. Are disabled by
	 *            default
	 * @param listener
	 *            The {@link MonitorHost} to pass data to.
	 */
	public MonitorController(MonitorHost listener, MonitorId[] types)
	{
		// Rejects missing arguments; no element of types may be null because ConcurrentHashMap
		// rejects null keys.
		if (listener == null || types == null)
		{
			throw new IllegalArgumentException();
		}

		this.listener = listener;

		// Create a thread safe Map to lookup enabledTypes, sized for the supported types
		final Map<MonitorId, Boolean> enabledTypes = new ConcurrentHashMap<>(types.length);

		final int length = types.length;
		MonitorId theType;
		for (int i = 0; i < length; ++i)
		{
			// Initially, all MonitorTypes start off disabled.
			theType = types[i];
			// Duplicate entries in types collapse into one key.
			enabledTypes.put(theType, false);
		}

		// Assign the final version to the instance variable.
		this.enabledTypes = enabledTypes;
	}

	/**
	 * Checks if the specified monitor is enabled.
	 *
	 * @param type
	 *            The MonitorType to check for
	 * @return If the specified MonitorType is enabled, else false
	 */
	public final boolean isMonitored(final MonitorId type)
	{
		// type must not be null, since ConcurrentHashMap.get throws on null; unsupported types
		// report false.
		final Boolean state = this.enabledTypes.get(type);
		return state == null ? false : state.booleanValue();
	}

	/**
	 * Cycles through the registered {@link MonitorController#enabledTypes} to check if any is enabled
	 *
	 * @return True if at least one of the registered MonitorTypes is active, else false
	 */
	protected final boolean isAnyEnabled()
	{
		// Locks the map object so this scan does not interleave with destroy(); setEnabled does not
		// take this lock.
		synchronized (this.enabledTypes)
		{
			Iterator<MonitorId> i = this.enabledTypes.keySet().iterator();
			while (i.hasNext())
			{
				// Values are never null because every put stores a Boolean.
				if (this.enabledTypes.get(i.next()).booleanValue())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Enables a monitor that was previously disabled.
	 *
	 * @param type
	 *            The MonitorType to enable
	 * @return True if the monitor was successfully enabled, else false
	 */
	public abstract boolean enable(MonitorId type);

	/**
	 * Sets the internal enabled state of the specified type
	 *
	 * @param type
	 *            The MonitorType to change
	 */
	protected final void setEnabled(MonitorId type, boolean enabled)
	{
		if (type != null)
		{
			// Null is ignored; setting a type not passed to the constructor adds it, so supports()
			// then returns true.
			this.enabledTypes.put(type, enabled);
		}
	}

	protected abstract void onRelease();

	/**
	 * Disables an active monitor.
	 *
	 * @param type
	 *            The MonitorType to disable.
	 */
	public abstract void disable(MonitorId type);

	static class MonitorDataTask implements Runnable
	{
		private final MonitorHost	listener;
		private final MonitorId		type;
		private final MonitorData	data;

		MonitorDataTask(MonitorHost listener, MonitorId type, MonitorData data)
		{
			this.listener = listener;
			this.type = type;
			this.data = data;
		}

		@Override
		public void run()
		{
			// Runs on the executor or thread pool chosen by publishData, never on the caller's
			// thread.
			this.listener.onData(this.type, this.data);
		}
	}

	/**
	 * Passes the new data to the registered {@link MonitorController#listener}.<br />
	 *
	 * @param type
	 *            The MonitorType that created the data.
	 * @param data
	 *            The MonitorData to transport.
	 * @param sequential
	 *            True: deliver on a single background thread in order. False: deliver on the
	 *            cached thread pool.
	 */
	public final void publishData(MonitorId type, MonitorData data, boolean sequential)
	{
		if (sequential)
		{
			// The executor is static, so sequential data from all controllers shares one thread
			// and one queue in submission order.
			executor.execute(new MonitorDataTask(this.listener, type, data));
		}
		else
		{
			// No ordering between calls here; two updates may reach the listener in either order.
			Dispatcher.CACHEDTHREADPOOL.post(new MonitorDataTask(this.listener, type, data));
		}
	}

	/**
	 * Passes the new data to the registered {@link MonitorController#listener} on the cached
	 * thread pool.
	 *
	 * @param type
	 *            The MonitorType that created the data.
	 * @param data
	 *            The MonitorData to transport.
	 */
	public final void publishData(MonitorId type, MonitorData data)
	{
		publishData(type, data, false);
	}

	/**
	 * Checks if the specified {@link MonitorController} supports the specified {@link MonitorId}.
	 *
	 * @param type
	 *            The MonitorType to look for.
	 * @return If this {@link MonitorController} supports this {@link MonitorId}.
	 */
	public final boolean supports(MonitorId type)
	{
		// True only for types given to the constructor or later set via setEnabled; null throws.
		return this.enabledTypes.containsKey(type);
	}

	/**
	 * Disables all monitor types and calls {@link MonitorController#onRelease()} to release the
	 * controlled resources.<br />
	 * <br />
	 * A subscriber to some monitor usually subscribes per PeerId. Do not call this if other peers
	 * still subscribe to the disabled types. {@link MonitorSubscriptions#unsubscribe(int)}
	 * removes only one peer from all subscriptions and disables unused monitor types.
	 */
	public final void destroy()
	{
		synchronized (this.enabledTypes)
		{
			Iterator<MonitorId> iterator = this.enabledTypes.keySet().iterator();
			while (iterator.hasNext())
			{
				// Replacing values of existing keys while iterating keySet is allowed for
				// ConcurrentHashMap.
				this.enabledTypes.put(iterator.next(), false);
			}

			// onRelease runs while this map's lock is held.
			onRelease();
		}
	}
}
