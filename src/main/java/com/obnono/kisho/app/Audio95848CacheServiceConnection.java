/*
 * Stores the bound cache service on the Audio95848 activity, marks it bound, then starts loading
 * that activity's own cache file; a disconnect only clears the flag.
 */
package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the cache service once bound and asks it to load its saved data file.
 */
final class Audio95848CacheServiceConnection implements ServiceConnection {

	final Audio95848 audio;

	Audio95848CacheServiceConnection(Audio95848 audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		this.audio.cacheServiceBound = true;
		this.audio.audioCacheService.requestLoad("Audio95848_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// The audioCacheService reference is kept; only cacheServiceBound shows that the
		// connection is gone.
		this.audio.cacheServiceBound = false;
	}
}
