package com.obnono.kisho.app;

/**
 * Copies the service position to Audio95849's seek bar and time label, and reschedules itself every
 * second while playing.
 */
final class Audio95849ProgressUpdater
	implements Runnable
{
	final Audio95849 activity;

	Audio95849ProgressUpdater(Audio95849 audio95849)
	{
		activity = audio95849;
	}

	@Override
	public final void run()
	{
		if (activity.audioService != null && activity.seekBar != null)
		{
			int position = activity.audioService.getPosition();
			activity.seekBar.setProgress(position);
			activity.setCurrentTime(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
			if (activity.audioService.isPlaying())
				activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
		}
	}
}
