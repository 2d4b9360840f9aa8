package com.obnono.kisho.app;

/**
 * State of an item in the audio cache: its download and, for the refresh tasks, its playback.
 */
enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
}
