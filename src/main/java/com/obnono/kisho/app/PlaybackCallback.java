package com.obnono.kisho.app;

/**
 * Receives a live stream's status. On failure onError gets the stream's URI and a code (-1: the
 * status page could not be fetched, -3: it could not be parsed), then onTrackLoaded gets
 * PlaybackTrack.empty().
 */
interface PlaybackCallback
{

	void onTrackLoaded(PlaybackTrack track);

	void onError(String url, int code);
}
