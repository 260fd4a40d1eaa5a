package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.corelib.logging.Logging;

/**
 * Base class for monitors with a start, stop and destroy life cycle. Extend BroadcastTask or
 * PollingTask instead of this class.
 */
public abstract class ObserverTask
{
	enum MonitorState
	{
		Running,
		Stopped,
		Destroyed
	};

	private final Object stateLock = new Object();
	/**
	 * Starts Stopped; Running and Stopped alternate, Destroyed is final and cannot be started
	 * again.
	 */
	private MonitorState state = MonitorState.Stopped;

	public ObserverTask()
	{

	}

	protected abstract void onStart();

	/**
	 * External method used to start the Monitor
	 */
	public final void start()
	{
		synchronized (stateLock)
		{
			switch (state)
			{
			case Running:
				Logging.c("TVMonitor", "Trying to start an already running monitor");
				break;

			case Stopped:
				// State is set before onStart, so isRunning is already true inside the callback.
				this.state = MonitorState.Running;
				onStart();
				break;

			case Destroyed:
				Logging.c("TVMonitor", "Trying to start an already destroyed monitor");
				break;

			default:
				Logging.d("TVMonitor", "Unknown enum value " + this.state);
				break;
			}
		}
	}

	protected abstract void onStop();

	/**
	 * External method used to stop the active monitor
	 */
	public final void stop()
	{
		synchronized (stateLock)
		{
			switch (state)
			{
			case Running:
				this.state = MonitorState.Stopped;
				onStop();
				break;

			case Stopped:
				Logging.c("TVMonitor", "Trying to stop an already stopped monitor");
				break;

			case Destroyed:
				Logging.c("TVMonitor", "Trying to stop a destroyed monitor");
				break;

			default:
				Logging.d("TVMonitor", "Unknown enum value " + this.state);
				break;
			}
		}
	}

	protected abstract void onDestroy();

	/**
	 * External method used to clean up this object
	 */
	public final void destroy()
	{
		synchronized (stateLock)
		{
			switch (state)
			{
			case Running:
				// No break: after stopping, falls through so onStop runs before onDestroy. stop()
				// re-acquires stateLock, which Java monitors allow.
				stop();
			case Stopped:
				this.state = MonitorState.Destroyed;
				onDestroy();
				break;

			case Destroyed:
				Logging.c("TVMonitor", "Trying to destroy an already destroyed monitor");
				break;

			default:
				Logging.d("TVMonitor", "Unknown enum value " + this.state);
				break;
			}
		}
	}

	/**
	 * @return true if the monitor is running, else false
	 */
	public final boolean isRunning()
	{
		// Read without the lock; may lag a concurrent start or stop.
		return state == MonitorState.Running;
	}

	/**
	 * @return true if the monitor is destroyed, else false
	 */
	public final boolean isDestroyed()
	{
		return state == MonitorState.Destroyed;
	}
}
