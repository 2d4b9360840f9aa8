package com.obnono.kisho.app;

import android.os.Handler;

/**
 * Blinks a view: runs its tick about every half second, reposting it itself, until stopped.
 */
final class LoadingIndicator {

	private static final long BLINK_INTERVAL = 500L;

	// Built while the activity is being created, so this handler runs on the main looper.
	private final Handler handler = new Handler();
	private final Runnable tick;
	private final Runnable blink = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	};

	LoadingIndicator(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts (or restarts) the blinking with a tick now.
	 */
	void startBlinking() {
		handler.removeCallbacks(blink);
		handler.post(blink);
	}

	void stopBlinking() {
		handler.removeCallbacks(blink);
	}
}
