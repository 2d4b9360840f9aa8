package com.obnono.kisho.app;

/**
 * Closes dialog 3, fills track info from the item and track, and opens dialog 2.
 */
final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Audio95846 audio95846, AudioItem audioitem, PlaybackTrack track)
    {
        activity = audio95846;
        audioItem = audioitem;
        metadata = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.setTrackInfo(audioItem, metadata);
        activity.trackInfoScrollY = 0;
        // Set before dialog 2 is shown, so the state is already true when the dialog appears.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio95846 activity;
    final AudioItem audioItem;
    final PlaybackTrack metadata;
}
