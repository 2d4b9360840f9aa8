package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load this screen's own cache file.
 */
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
        activity.audioCacheService = (AudioCacheService)((AudioCacheBinder)ibinder).getService();
        activity.pendingRefresh = true;
        activity.audioCacheService.requestLoad("Audio95846_cache.dat");
        Audio95846 audio95846 = activity;
        Audio95846.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // A disconnect clears the pending-refresh flag but keeps the audioCacheService reference.
        activity.pendingRefresh = false;
        Audio95846.access$7800(activity);
        Audio95846 audio95846 = activity;
        Audio95846.access$4800();
    }

    final Audio95846 activity;
}
