package com.obnono.kisho.app;

import android.graphics.Color;

/**
 * Parses "#rrggbb" / "#aarrggbb" colours; throws IllegalArgumentException for anything else.
 */
final class ColorParser {

	private ColorParser() {
	}

	static int parse(String color) {
		return Color.parseColor(color);
	}
}
