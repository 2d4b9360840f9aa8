package com.obnono.kisho.app;

import java.util.Locale;

/**
 * Type of a track, named in lower case by the screens' *_track_types arrays: a bundled asset, a
 * remote file (stream), a live stream, or a podcast feed that expands into its episodes.
 */
enum TrackType {
	ASSET, STREAM, LIVE, PODCAST;

	static TrackType fromWord(String word) {
		return valueOf(word.trim().toUpperCase(Locale.US));
	}

	boolean isLiveStream() {
		return this == LIVE;
	}
}
