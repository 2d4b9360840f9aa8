package com.obnono.kisho.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad and analytics lifecycle hooks (a banner in the content layout,
 * analytics sessions), which this build doesn't have. Every hook does nothing.
 */
final class LifecycleTracker {

	private LifecycleTracker() {
	}

	static void initLayout(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onRestart() {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
