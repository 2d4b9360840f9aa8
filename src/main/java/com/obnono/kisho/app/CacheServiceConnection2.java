package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load this screen's own cache file.
 */
final class CacheServiceConnection2 implements ServiceConnection
{
    CacheServiceConnection2(Audio95847 audio95847)
    {
        activity = audio95847;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((AudioCacheBinder)ibinder).getService();
        activity.pendingRefresh = true;
        activity.audioCacheService.requestLoad("Audio95847_cache.dat");
        Audio95847 audio95847 = activity;
        Audio95847.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // A disconnect clears the pending-refresh flag but keeps the audioCacheService reference.
        activity.pendingRefresh = false;
        Audio95847.access$7800(activity);
        Audio95847 audio95847 = activity;
        Audio95847.access$4800();
    }

    final Audio95847 activity;
}
