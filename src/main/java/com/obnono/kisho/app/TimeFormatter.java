package com.obnono.kisho.app;

/**
 * Formats a time in milliseconds as m:ss.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String formatTime(int millis) {
		int seconds = millis / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
