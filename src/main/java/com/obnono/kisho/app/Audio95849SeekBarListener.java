package com.obnono.kisho.app;

import android.widget.SeekBar;

/**
 * Forwards user drags of Audio95849's seek bar to the audio service and mirrors the dragged position
 * in the time label.
 */
final class Audio95849SeekBarListener
	implements SeekBar.OnSeekBarChangeListener
{
	final Audio95849 activity;

	Audio95849SeekBarListener(Audio95849 audio95849)
	{
		activity = audio95849;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && activity.audioService != null)
		{
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormatter.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
