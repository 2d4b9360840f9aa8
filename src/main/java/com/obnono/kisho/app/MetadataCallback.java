package com.obnono.kisho.app;

/**
 * Receives the tags of an asset or a stream on the main thread; null when nothing could be read.
 */
interface MetadataCallback
{

	void onMetadataLoaded(TrackDetails details);
}
