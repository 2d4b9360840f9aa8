package com.obnono.kisho.app;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast are
 * cleared to empty strings.
 */
final class BasicTrackInfoRunnable
    implements Runnable
{

    BasicTrackInfoRunnable(Audio95846 audio95846, AudioItem audioitem)
    {
        activity = audio95846;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = audioItem.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio95846 activity;
    final AudioItem audioItem;
}
