package com.ixnevan.incomingsessionlib.monitor;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;

import java.util.TimerTask;

/**
 * You can change the update rate by using {@link PollingTask#setPeriod(long)}.<br />
 * <br />
 * Create a polling thread to monitor a certain system status (in contrast to events). You must
 * overwrite {@link PollingTask#onTick()}.<br />
 * <br />
 * Do NOT spawn threads from within this context Just create {@link Runnable}s or {@link AsyncTask}s and execute them
 * to post work into the thread available in this context.
 */
public abstract class PollingTask extends ObserverTask
{
	/**
	 * Default five seconds until setPeriod changes it.
	 */
	private long periodMillis = 5000;
	private TimerTask timerTask;
	private RepeatingTask timer = null;

	public PollingTask()
	{
    	this.timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				onTick();
			}
		};
		this.timer = new RepeatingTask(timerTask);
	}

	/**
	 * Goes through setPeriod, so the 500 ms minimum applies here too.
	 */
	public PollingTask(long note)
	{
		this();
		setPeriod(note);
	}

	/**
	 * Called on every timer tick.
	 */
	protected abstract void onTick();

	public final long getPeriod()
	{
		return periodMillis;
	}

	/**
	 * The actual delay between two cycles. Values below 500 are raised to 500.
	 * 
	 * @param note
	 *            The milliseconds in between two cycles.
	 */
	protected final void setPeriod(long note)
	{
		// Example: setPeriod(100) stores 500, setPeriod(2000) stores 2000.
		if (note < 500)
		{
			note = 500;
		}

		// Only read in onStart, so a change takes effect on the next start.
		this.periodMillis = note;

	}

	@Override
	protected void onStart()
	{
		if (timer != null)
		{
			// Timer is null only after onDestroy.
			timer.scheduleRepeating(getPeriod());
		}
		else
		{
			Logging.d("PeriodicMonitor", "Timer is null");
		}
	}

	@Override
	protected void onStop()
	{
		if (timer != null)
		{
			timer.cancel();
		}
		else
		{
			Logging.d("PeriodicMonitor", "Timer is null");
		}
	}

	@Override
	protected void onDestroy()
	{
		this.timerTask = null;
		this.timer = null;
	}
}
