package com.obnono.kisho.app;

/**
 * Told by an AudioCacheStore when an item's state changes.
 */
interface CacheListener {
	void onStatusChanged(String key, CacheState status);
}
