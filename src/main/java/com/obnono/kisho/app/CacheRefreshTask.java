/*
 * Background pass over the activity's playlist that reconciles each item's cache entry with
 * connectivity and the player. It returns whether anything changed, so the list is redrawn once at
 * the end. With the audio service bound, it clears stale cached flags, starts queued downloads
 * when allowed, stops leftover play marks and sets the current item's state. Without the service
 * it only clears cached flags. The activity field must be set before execute, because the
 * constructor leaves it null and doInBackground dereferences it.
 */
package com.obnono.kisho.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        // Every branch assigns changed. It stays false when the playlist or the cache service is
        // missing.
        boolean changed;
        if(activity.playlist != null && activity.audioCacheService != null)
        {
            // Connectivity is read once before the loop, so a change during the pass is only seen
            // on the next run.
            boolean available = ConnectivityUtil.isAvailable();
            boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
            if(activity.audioService != null)
            {
                // When the service holds another playlist, currentItem is an empty item, and the
                // current-item block further down is skipped by its samePlaylist check.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // The loop checks isCancelled on each step and stops early. Items already updated
                // keep their new state.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if(audioitem == null)
                        continue;
                    String uri = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if(activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                        // The cached flag is cleared when offline, or when isCached returns
                        // false for the URL.
                        if(cacheitem.isCached() && (!available || !activity.isCached(uri)))
                        {
                            activity.audioCacheService.setCached(uri, false);
                            changed = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        // A queued item is downloaded only if downloads are allowed and its
                        // download is incomplete. When downloads are not allowed, a QUEUED item
                        // also fails the next test and stays queued.
                        if(downloadAllowed && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem.hasDownload() && !audioitem.getDownload().isComplete())
                                activity.audioCacheService.downloadAudio(audioitem.getUri(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            // A PLAYING or STREAMING mark on anything but the current item of the
                            // shared playlist is stale, so it is reset to STOPPED.
                            activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's status is set from the service: streaming gives
                    // STREAMING, other playback gives PLAYING, paused gives PAUSED. Any other
                    // state leaves it unchanged.
                    if(samePlaylist && isCurrent)
                    {
                        // The status is written even when it already holds that value. So changed
                        // is true on every pass while the current item plays or is paused, and the
                        // list is redrawn each run.
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // Without the audio service, only the cached-flag check runs and play states are
                // not touched.
                int count = activity.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String uri = audioitem.getUri();
                        if(activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).isCached() && (!available || !activity.isCached(uri)))
                        {
                            activity.audioCacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // A cancelled task discards its result, and the adapter is notified once instead of once
        // per item.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio95846 activity;
}
