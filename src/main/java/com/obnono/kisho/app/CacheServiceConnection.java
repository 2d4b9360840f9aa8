/*
 * Connects the activity to the cache service: it stores the service, sets cacheServiceConnected
 * and asks the service to load its saved state from a named data file.
 */
package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
    implements ServiceConnection
{

    CacheServiceConnection(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceConnected = true;
        // requestLoad is called on every connect with the same file name, including after a
        // reconnect.
        activity.audioCacheService.requestLoad("Audio95846_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // A disconnect clears the connected flag but keeps the audioCacheService reference.
        activity.cacheServiceConnected = false;
    }

    final Audio95846 activity;
}
