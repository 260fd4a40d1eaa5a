package com.ixnevan.incomingsessionlib.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixnevan.teamviewerlib.manager.AppContextHelper;

/**
 * A ObserverTask listening to BroadcastReceivers.<br />
 * <br />
 * This class allows you to create a task that will wake you up after a certain event executed by
 * another system component. You can create an IntentFilter representing the event to filter. You
 * can read the received Broadcast Intent. On start, you receive the current state of the filtered
 * event.<br />
 * <br />
 * Do NOT spawn threads from within this context Just create {@link Runnable}s or
 * {@link AsyncTask}s and execute them to post work into the thread available in this context.
 */

public abstract class BroadcastTask extends BaseMonitor
{
	/**
	 * Forwards every matching broadcast to onBroadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onBroadcast(intent);
		}
	};

	private IntentFilter intentFilter;

	public BroadcastTask(IntentFilter intentFilter)
	{
		this.intentFilter = intentFilter;
	}

	/**
	 * Queries the current state of the filtered event.
	 *
	 * @param intent
	 *            The result returned when registering the receiver. May be null if there is no
	 *            sticky broadcast matching the filter.
	 */
	protected abstract void onRegistered(Intent intent);

	/**
	 * Specifies what needs to be done when the matched event occurs.<br />
	 * <br />
	 * Do NOT spawn threads from within this context Just create {@link Runnable}s or {@link AsyncTask}s and execute them
	 * to post work into the thread available in this context.
	 *
	 * @param intent
	 *            The broadcasted intent that was matched by IntentFilter.
	 */
	protected abstract void onBroadcast(Intent intent);

	/**
	 * Called after the receiver was unregistered on stop. Add some cleanup routines here.<br />
	 * <br />
	 * Do NOT spawn threads from within this context Just create {@link Runnable}s or {@link AsyncTask}s and execute them
	 * to post work into the thread available in this context.
	 */
	protected abstract void resetState();

	@Override
	public final void onStart()
	{
		// Returns the current sticky broadcast matching the filter, or null if none, and passes it
		// on as the initial state.
		Intent initialIntent = AppContextHelper.getContext().registerReceiver(receiver, intentFilter);

		onRegistered(initialIntent);
	}

	@Override
	public final void onStop()
	{
		// Unregistered before resetState so no further broadcasts arrive during cleanup.
		AppContextHelper.getContext().unregisterReceiver(receiver);
		resetState();
	}

	@Override
	public final void onDestroy()
	{
		// ObserverTask.destroy stops a running task first, so the receiver is unregistered before
		// these fields are cleared.
		receiver = null;
		intentFilter = null;
	}
}
