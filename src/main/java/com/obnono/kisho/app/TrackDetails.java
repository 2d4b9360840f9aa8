package com.obnono.kisho.app;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track, as MediaMetadataRetriever reads them (null when a tag
 * is missing).
 */
final class TrackDetails
{

	TrackDetails(MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	String getArtist()
	{
		return artist;
	}

	String getAlbum()
	{
		return album;
	}

	String getYear()
	{
		return year;
	}

	private final String artist;
	private final String album;
	private final String year;
}
