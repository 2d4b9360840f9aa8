package com.obnono.kisho.app;

/**
 * One entry of the audio cache: where its file is, whether it is cached, its state and progress.
 */
final class CacheItem {
	CacheState state = CacheState.NONE;
	boolean cached;
	String path = "";
	int progress;

	/**
	 * The entry given for a key the cache has no item for.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	boolean isCached() {
		return cached;
	}

	CacheState getState() {
		return state;
	}
}
