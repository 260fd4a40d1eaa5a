package com.ixnevan.incomingsessionlib.monitor;

/**
 * A {@link MonitorController} that controls a single {@link ObserverTask}, created on demand by
 * {@link #createObserverTask()}. The task is started when a type is enabled and stopped when no type is
 * enabled anymore. {@link #enable(MonitorId)} and {@link #disable(MonitorId)} are guarded against
 * multithreading and null parameters.
 */
public abstract class ObserverBase extends MonitorController
{
	private final Object lock = new Object();
	private ObserverTask monitor = null;

	public ObserverBase(MonitorHost listener, MonitorId[] types)
	{
		super(listener, types);
	}

	@Override
	protected final void onRelease()
	{
		synchronized (lock)
		{
			if (this.monitor != null)
			{
				this.monitor.destroy();
			}
			this.monitor = null;
		}
	}

	/**
	 * Creates the controlled monitor.
	 * 
	 * @return The controlled monitor or NULL.
	 */
	protected abstract ObserverTask createObserverTask();

	@Override
	public final boolean enable(MonitorId type)
	{
		if (type == null)
		{
			return false;
		}

		if (!supports(type))
		{
			return false;
		}

		// Fast path without the lock; an already enabled type counts as success.
		if (isMonitored(type))
		{
			return true;
		}

		synchronized (lock)
		{
			// After onRelease or destroy the task is gone, so a fresh one is created on the next
			// enable.
			if (monitor == null || monitor.isDestroyed())
			{
				monitor = createObserverTask();
			}

			if (monitor == null)
			{
				return false;
			}

			// Flag set before starting so the type counts as enabled while onStart runs.
			setEnabled(type, true);
			if (!monitor.isRunning())
			{
				monitor.start();
			}
		}

		return true;
	}

	@Override
	public final void disable(MonitorId type)
	{
		if (type == null)
		{
			return;
		}

		if (!supports(type))
		{
			return;
		}

		if (!isMonitored(type))
		{
			return;
		}

		synchronized (lock)
		{
			setEnabled(type, false);
			// The task keeps running while any other type of this controller is still enabled.
			if (!isAnyEnabled() && monitor.isRunning())
			{
				monitor.stop();
			}
		}
	}
}
