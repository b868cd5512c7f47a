/*
 * A self-reposting Runnable on a main-looper Handler calls the toggle every INTERVAL_MS while the
 * running flag stays set; stop() clears the flag and drops the queued tick.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time display while playback is paused: start() runs the given toggle every half
 * second on the main thread until stop(). The toggle shows or hides the view; after stop() the
 * caller makes it visible again.
 */
public class Blinker {
	private static final long INTERVAL_MS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				toggle.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public Blinker(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// Without this guard a second start() would post a second chain of ticks, and the view
		// would toggle twice as often.
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
