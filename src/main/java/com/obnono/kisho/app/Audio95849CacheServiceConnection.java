package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio95849 to the cache service and asks it to load this screen's own cache file.
 */
final class Audio95849CacheServiceConnection
	implements ServiceConnection
{
	final Audio95849 activity;

	Audio95849CacheServiceConnection(Audio95849 audio95849)
	{
		activity = audio95849;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		activity.playlistLoading = true;
		activity.audioCacheService.requestLoad("Audio95849_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.playlistLoading = false;
	}
}
