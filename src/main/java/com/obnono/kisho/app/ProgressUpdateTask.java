/*
 * Repeating UI refresh that copies the service position to the seek bar and the time text, then
 * reposts itself once a second while the service is playing.
 */
package com.obnono.kisho.app;

final class ProgressUpdateTask
    implements Runnable
{

    ProgressUpdateTask(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void run()
    {
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // For -1 the bar still receives -1, which SeekBar clamps to 0, and the text shows
                // 0:00 instead of a formatted time.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.formatTime(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }
                // The loop ends once playback stops, and progressUpdater has to be posted again to
                // restart it.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
    }

    final Audio95846 activity;
}
