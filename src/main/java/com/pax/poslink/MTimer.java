/*
 * Counts elapsed time in ticks of 100 ms on a java.util.Timer thread that the constructor starts.
 * setTick presets the count and getTick reads it, so after setTick(0) a reading of 30 means about
 * 3 seconds. After purgeAndCancel the count stops advancing.
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {
	Timer timer = null;
	private TickTask tickTask = null;

	public void purgeAndCancel() {
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}

	public MTimer(){
		timer = new Timer();
		tickTask = new TickTask();
		// counts one tick every 100 ms
		timer.schedule(tickTask, 0, 100);
	}

	public void setTick(int time){
		tickTask.tick = time;
	}

	public int getTick() {
		return tickTask.getTick2();
	}

	static class TickTask extends TimerTask {
		private int tick = 0;
		public TickTask(){
			tick = 0;
		}

		@Override
		public void run() {
			// Runs on the Timer's own thread, so tick counts the runs since the last setTick.
			tick++;
		}

		public int getTick2(){
			return tick;
		}
	}
}
