package com.norrizo.utils;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedAction {
	private Timer timer;
	private Runnable action;
	private long delay;

	/**
	 * Sets the action to run after this timer elapses
	 * @param action The action to run, ideally a static class to avoid memory leaks
	 * @param delay The delay in MS to wait before running the timer
	 */
	public void init(Runnable action, long delay) {
		this.action = action;
		this.delay = delay;
	}

	// Schedules the action to run after the defined delay is reached. Resets the timer if another start() call is made before the timer elapses
	public void start() {
		stop();

		timer = new Timer();
		// The action runs on this Timer's own background thread, not on the caller's thread.
		timer.schedule(new DelayedActionTask(action), delay);
	}

	public void stop() {
		if (timer != null) {
			Timer t = timer;
			timer = null;

			// cancel() drops the pending task and ends the Timer's thread. A cancelled Timer
			// cannot be reused, so start() always builds a new one.
			t.cancel();
			t.purge();
		}
	}

	static class DelayedActionTask extends TimerTask {
		private final Runnable action;

		public DelayedActionTask(Runnable action) {
			this.action = action;
		}

		public void run() {
			action.run();
		}
	}
}
