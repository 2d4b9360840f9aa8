/*
 * Turns the user's drags of the seek bar into seeks on the audio service and keeps the time label
 * on the thumb; progress changes made by code are ignored.
 */
package com.obnono.kisho.app;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final Audio95848 audio;

	SeekBarChangeListener(Audio95848 audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && null != this.audio.audioService) {
			// The service seeks only while it is playing; otherwise only the label follows the
			// thumb.
			if (this.audio.isServicePlaying()) {
				this.audio.audioService.seekTo(progress);
			}
			this.audio.setCurrentTime(TimeFormatter.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
