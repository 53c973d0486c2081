/*
 * Runs the subclass's step() on a daemon timer, first at once and then every millisecond, until
 * the subclass calls stopTimer. start creates the timer under lock and builds a fresh task through
 * prepare; executor and finished together make every later start return without scheduling
 * anything.
 */
package org.jboss.netty.example.http.a;

import java.util.Timer;
import java.util.TimerTask;

// Base of a paced transfer: a timer task that sends while the channel is writable. A subclass
// that stops its task sets pending; FileServerHandler then reschedules it (prepare + schedule) once writable.
public abstract class PacedTransfer {

	public volatile Timer executor = null;

	public volatile TimerTask task = null;

	public volatile boolean pending = false;

	public final Object lock = new Object();

	protected volatile boolean finished = false;

	// A used TimerTask cannot be scheduled again, so each (re)start gets a new one
	public void prepare() {
		task = new TimerTask() {
			public void run() {
				step();
			}
		};
	}

	// Starts sending now; arguments are unused (callers pass 0, -1 for "all of it")
	public void start(int from, int to) {
		synchronized (lock) {
			// Only the first start after construction schedules a task; once stopTimer has set
			// finished, start never restarts the transfer.
			if (executor != null || finished) {
				return;
			}
			executor = new Timer("File transfer", true);
		}
		prepare();
		executor.schedule(task, 0L, 1L);
	}

	/**
	 * Marks the transfer finished, which blocks any later start, and cancels the timer if one
	 * exists; before start, executor is still null and only the flag is set.
	 */
	protected void stopTimer() {
		finished = true;
		Timer timer = executor;
		if (timer != null) {
			timer.cancel();
		}
	}

	protected abstract void step();
}
