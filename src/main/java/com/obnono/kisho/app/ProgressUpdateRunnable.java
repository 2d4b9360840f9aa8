/*
 * Updates the seek bar and the current-time label from the service's position. While the service
 * is playing, it reposts the activity's progressRunnable after 1000 ms, so the updates stop once
 * playback stops.
 */
package com.obnono.kisho.app;

final class ProgressUpdateRunnable implements Runnable {

	final Audio95848 audio;

	ProgressUpdateRunnable(Audio95848 audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public void run() {
		if (null != this.audio.audioService) {
			if (null != this.audio.seekBar) {
				int position = this.audio.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (position != -1) {
					this.audio.seekBar.setProgress(position);
					this.audio.setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					this.audio.seekBar.setProgress(position);
					this.audio.setCurrentTime("0:00");
				}
				if (this.audio.audioService.isPlaying()) {
					this.audio.seekBar.postDelayed(this.audio.progressRunnable, 1000);
				}
			}
		}
	}
}
