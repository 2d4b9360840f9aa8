/*
 * Passes a loaded track, together with the item it was requested for, to the activity's
 * showTrackInfo. On error it can record the failing URL in lastBadUri; no dialog or toast is shown
 * from here.
 */
package com.obnono.kisho.app;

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
	public void onError(String url, int code) {
		// Only codes -3 and -1 store the URL; all others are dropped.
		switch (code) {
			case -3:
			case -1:
				audio.lastBadUri = url;
				break;
		}
	}
}
