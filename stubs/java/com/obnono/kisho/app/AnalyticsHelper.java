package com.obnono.kisho.app;

/**
 * Stand-in for the analytics service, which this build doesn't have: analytics is never enabled.
 */
final class AnalyticsHelper {

	private AnalyticsHelper() {
	}

	static boolean isAnalyticsEnabled() {
		return false;
	}
}
