/*
 * Writes straight into the activity's fields, so it runs on the main thread as MetadataCallback
 * delivers it; every field is set before showDialog(2), and infoLoadTask is cleared once loading
 * has ended.
 */
package com.obnono.kisho.app;

/**
 * When an asset's or a stream's tags arrive, closes Audio95849's dialog 3, fills the track-info
 * fields and opens dialog 2.
 */
final class StreamInfoCallback
	implements MetadataCallback
{
	final Audio95849 activity;
	final AudioItem audioItem;

	StreamInfoCallback(Audio95849 audio95849, AudioItem item)
	{
		activity = audio95849;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackDetails details)
	{
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.getTitle();
		// Null details, when no tags could be read, leave artist, album and year empty.
		activity.trackInfoArtist = details != null ? details.getArtist() : "";
		activity.trackInfoAlbum = details != null ? details.getAlbum() : "";
		activity.trackInfoYear = details != null ? details.getYear() : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoLoadTask = null;
		activity.showDialog(2);
	}
}
