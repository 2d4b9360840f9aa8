package com.obnono.kisho.app;

import android.widget.SeekBar;

/**
 * Forwards user drags of the seek bar to the audio service and mirrors the dragged position in the
 * time label.
 */
final class AudioSeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
    AudioSeekBarListener2(Audio95847 audio95847)
    {
        activity = audio95847;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        // Progress set from code, such as by the periodic updater, is ignored here, so it never
        // causes a seek.
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(i);
            // The label follows the drag even when no seek is sent.
            activity.setCurrentTimeText(Audio95847.access$3000(i));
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

    final Audio95847 activity;
}
