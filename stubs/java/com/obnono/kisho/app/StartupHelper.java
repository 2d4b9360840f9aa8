package com.obnono.kisho.app;

import android.app.Activity;

/**
 * Stand-in for the start-up services hooked in at the end of each screen's onCreate, which this
 * build doesn't have. Does nothing.
 */
final class StartupHelper {

	private StartupHelper() {
	}

	static void init(Activity activity) {
	}
}
