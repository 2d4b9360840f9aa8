/*
 * Receives loaded track details and shows the track-info dialog. It closes dialog 3, clears
 * pendingItem and infoTask, copies the item's title and description plus the loaded artist, album
 * and year, and then opens dialog 2.
 */
package com.obnono.kisho.app;

final class MetadataLoadCallback
    implements MetadataCallback
{

    MetadataLoadCallback(Audio95846 audio95846, AudioItem audioitem)
    {
        activity = audio95846;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.getTitle();
        // Null details give empty artist, album and year instead of a failure.
        if(trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.getArtist();
            activity.trackInfoAlbum = trackdetails.getAlbum();
            activity.trackInfoYear = trackdetails.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        // The saved scroll offset is reset so the dialog opens at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2);
    }

    final Audio95846 activity;
    final AudioItem audioItem;
}
