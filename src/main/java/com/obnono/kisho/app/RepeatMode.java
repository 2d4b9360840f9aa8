package com.obnono.kisho.app;

/**
 * What a playlist does at a track's end and at its own end.
 */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
