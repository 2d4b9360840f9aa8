package com.obnono.kisho.app;

/**
 * When metadata arrives, this closes dialog 3, fills the track-info fields and opens dialog 2.
 */
final class MetadataLoadCallback2 implements MetadataCallback
{
    MetadataLoadCallback2(Audio95847 audio95847, AudioItem audioitem)
    {
        activity = audio95847;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        Audio95847.access$5000(activity);
        activity.trackInfoTitle = audioItem.getTitle();
        // Null details leave artist, album and year as empty strings, so the dialog never shows
        // values from an earlier track.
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = audioItem.getPath();
        Audio95847.access$4600(activity);
        // The dialog's OK and cancel listeners reset this flag to false.
        activity.showingTrackInfo = true;
        Audio95847.access$5300(activity);
        activity.showDialog(2);
    }

    final Audio95847 activity;
    final AudioItem audioItem;
}
