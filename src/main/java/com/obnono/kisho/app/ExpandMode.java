package com.obnono.kisho.app;

/**
 * How a playlist's expandable tracks (podcast feeds) are expanded: by the playlist manager as soon
 * as the list is built or found stale.
 */
enum ExpandMode {
	AUTOMATIC
}
