/*
 * Brings each entry of the Audio95848 activity's playlist cache into line with connectivity, the
 * cached files and the audio service, off the UI thread. After that the list adapter is notified
 * on the UI thread if any entry changed. Stale cached flags are cleared, queued downloads are
 * started, and entries marked playing or streaming that are not current are stopped. The current
 * item then gets the service's streaming, playing or paused status. Cancellation is checked
 * between items and again before the redraw. The audio field has to be assigned before execution,
 * since every step dereferences it.
 */
package com.obnono.kisho.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheStateRefreshTask extends AsyncTask {

    /**
     * Player activity that supplies the playlist, the cache service, the audio service and the
     * isCached check.
     */
    Audio95848 audio;

    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed;
        // If either the playlist or the cache service is null, the task returns false and touches
        // nothing.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            // Both connectivity values are read once, so all items in one pass see the same
            // answer.
            boolean networkAvailable = ConnectivityUtil.isAvailable();
            boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
            if (this.audio.audioService != null) {
                // isCurrent is only used together with samePlaylist, so when the service plays
                // another playlist no item counts as current.
                boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem current = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.audio.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.audio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameAs(current);
                        if (this.audio.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                            // The cached flag is cleared unless the network is up and the cached
                            // file exists.
                            if (cacheItem.isCached() && !(networkAvailable && this.audio.isCached(key))) {
                                this.audio.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // When downloads are allowed, a queued item whose download is not
                            // complete gets its download started.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (audioItem.hasDownload() && !audioItem.getDownload().isComplete()) {
                                    this.audio.audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(samePlaylist && isCurrent)) {
                                // Example: if the service has moved from item 0 to item 1, item
                                // 0's leftover STREAMING status becomes STOPPED here, and item 1
                                // is updated in the block below.
                                this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's state is applied only to the current item of the same
                        // playlist. Playing picks STREAMING or PLAYING depending on isStreaming,
                        // paused gives PAUSED, and other states change nothing. The changed flag
                        // is set in each of these cases, whether or not the stored status
                        // differed.
                        if (samePlaylist && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // When no service is bound, only the cached flags are checked; statuses and
                // downloads stay as they are.
                int size = this.audio.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.audio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (this.audio.audioCacheService.hasItem(key) && this.audio.audioCacheService.getItem(key).isCached() && !(networkAvailable && this.audio.isCached(key))) {
                            this.audio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The result is a Boolean that onPostExecute casts back on the UI thread.
        return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is refreshed only if the task was not cancelled and at least one entry
        // changed.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = ((BaseAdapter) this.audio.getListAdapter());
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
