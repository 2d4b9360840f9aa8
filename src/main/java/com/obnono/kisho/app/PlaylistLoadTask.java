package com.obnono.kisho.app;

/**
 * Closes dialog 3, fills track info from the item and track, and opens dialog 2. After that it
 * passes the item's URL to access$4100.
 */
final class PlaylistLoadTask
    implements Runnable
{

    PlaylistLoadTask(Audio95847 audio95847, AudioItem audioitem, PlaybackTrack track)
    {
        activity = audio95847;
        audioItem = audioitem;
        callback = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio95847.access$3200(activity, audioItem, callback);
        Audio95847.access$4600(activity);
        // Set before dialog 2 is shown, so the state is already true when the dialog appears.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio95847.access$4100(activity, audioItem.getUrl());
    }

    final Audio95847 activity;
    final AudioItem audioItem;
    final PlaybackTrack callback;
}
