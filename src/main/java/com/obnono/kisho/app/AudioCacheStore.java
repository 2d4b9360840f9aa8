package com.obnono.kisho.app;

/**
 * The audio cache's items by key (the audio's URI): their files, states and progress.
 */
interface AudioCacheStore {
	CacheItem getItem(String key);
	boolean hasItem(String key);
	boolean isCached(String key);
	CacheState getStatus(String key);
	String getFilePath(String key);
	String getTempPath(String key);
	String generatePath(String key);
	String getCacheDirectory();
	void setProgress(String key, int progress);
	void setProgressStatus(String key, int progress, CacheState status);
	void setStatus(String key, CacheState status);
	void setPath(String key, String path);
	void setCached(String key, boolean cached);
	void setListener(CacheListener listener);
}
