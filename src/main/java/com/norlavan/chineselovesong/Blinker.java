/*
 * Posts a self-rescheduling runnable on a main-thread Handler: each tick runs the task and posts
 * itself again 500 ms later.
 */
package com.norlavan.chineselovesong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started; the screens blink the elapsed
 * time with it.
 */
class Blinker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	Blinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	void start() {
		// Pending ticks are removed first, so repeated starts never run two chains at once. The
		// first run comes after 500 ms, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 500);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
