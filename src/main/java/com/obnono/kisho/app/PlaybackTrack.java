package com.obnono.kisho.app;

/**
 * A live stream's status as its Shoutcast v1 status page (7.html) gives it. empty() is the one
 * "no status" instance, which callers compare by reference.
 */
final class PlaybackTrack
{

	PlaybackTrack(int current, int status, int peak, int max, int unique, int rate, String song)
	{
		currentListeners = current;
		streamStatus = status;
		peakListeners = peak;
		maxListeners = max;
		uniqueListeners = unique;
		bitrate = rate;
		songTitle = song;
	}

	static PlaybackTrack empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	int getStreamStatus()
	{
		return streamStatus;
	}

	int getCurrentListeners()
	{
		return currentListeners;
	}

	int getUniqueListeners()
	{
		return uniqueListeners;
	}

	int getPeakListeners()
	{
		return peakListeners;
	}

	int getMaxListeners()
	{
		return maxListeners;
	}

	int getBitrate()
	{
		return bitrate;
	}

	private static final PlaybackTrack EMPTY = new PlaybackTrack(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;
}
