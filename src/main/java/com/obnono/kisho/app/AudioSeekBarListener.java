/*
 * Seek bar listener that reacts only to user drags while the audio service is bound. It seeks the
 * service only when the activity reports its playlist as playing, and it updates the current-time
 * text from the dragged position either way. Calls to setProgress from code pass fromUser false
 * and are ignored here.
 */
package com.obnono.kisho.app;

import android.widget.SeekBar;

final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    AudioSeekBarListener(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio95846 activity;
}
