package com.obnono.kisho.app;

/**
 * Hands a live stream's loaded track, together with its audio item, to Audio95849, and remembers
 * the stream that gave bad data.
 */
final class Audio95849PlaybackCallback
	implements PlaybackCallback
{
	final Audio95849 activity;
	final AudioItem audioItem;

	Audio95849PlaybackCallback(Audio95849 audio95849, AudioItem item)
	{
		activity = audio95849;
		audioItem = item;
	}

	@Override
	public final void onTrackLoaded(PlaybackTrack track)
	{
		activity.postTrackInfo(audioItem, track);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 mark the URL as bad.
		if (code == -3 || code == -1)
			activity.lastBadUri = url;
	}
}
