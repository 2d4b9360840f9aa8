package com.obnono.kisho.app;

import android.view.View;

/**
 * Updates the UI by making the current track time either flash or disappear (depending on the
 * current state)
 */
final class BlinkRunnable implements Runnable {

	final Audio95848 audio;

	BlinkRunnable(Audio95848 audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public final void run() {
		// Each run flips the flag, so repeated runs alternate visible and invisible. Nothing
		// happens when the time view is absent.
		if (null != this.audio.currentTimeView) {
			if (this.audio.currentTimeHidden) {
				this.audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			this.audio.currentTimeHidden = !this.audio.currentTimeHidden;
		}
	}
}
