package com.obnono.kisho.app;

/**
 * Passes loaded track info to the activity and stores the page text for two error codes.
 */
final class TrackRequestCallback implements PlaybackCallback {

	final Audio95848 audio;
	final AudioItem item;

	TrackRequestCallback(final Audio95848 audioActivity, final AudioItem item) {
		this.audio = audioActivity;
		this.item = item;
	}

	@Override
	public void onTrackLoaded(PlaybackTrack result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public void onError(String html, int error) {
		String message = "onError: " + error + " for: " + html;
		// Only codes -3 and -1 store the html; all others are dropped.
		switch (error) {
			case -3:
			case -1:
				audio.lastHtml = html;
				break;
		}
	}
}
