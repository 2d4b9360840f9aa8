package com.obnono.kisho.app;

import android.content.Context;

/**
 * The podcast settings.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * How episodes are played; there is no setting for it, so always streamed.
	 */
	static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
