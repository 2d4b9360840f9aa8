package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the cache service once bound and asks it to load its saved data file.
 */
final class CacheServiceConnection3 implements ServiceConnection {

	final PlayerActivity audio;

	CacheServiceConnection3(PlayerActivity audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.audio.audioCacheService = (AudioCacheService) ((AudioCacheBinder) iBinder).getService();
		this.audio.serviceBound = true;
		this.audio.audioCacheService.requestLoad("Audio95848_cache.dat");
		PlayerActivity.getLastPosition();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// The flag is cleared before the activity is told, so it already sees the service as
		// unbound.
		this.audio.serviceBound = false;
		PlayerActivity.onCacheDisconnected(this.audio);
		PlayerActivity.getLastPosition();
	}
}
