package com.obnono.kisho.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache state of every playlist item in line with the player, off the UI thread. The
 * result tells whether anything changed.
 */
final class PlaylistCacheStateRefreshTask extends AsyncTask {

    Audio95848 audio;

    @Override
    protected Object doInBackground(Object[] objArr) {
        boolean writeAudio;
        // Without a playlist or a cache service nothing is touched and the result is false.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            boolean networkAvailable = ConnectivityUtil.isAvailable();
            boolean isOnMobileNetwork = ConnectivityUtil.isDownloadAllowed();
            if (this.audio.audioService != null) {
                // matches is only used together with contains, so when the service plays another
                // playlist no item counts as current.
                boolean contains = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem current = contains ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.audio.playlist.size();
                writeAudio = false;
                // Cancellation is checked on every item, so a cancelled task stops partway through
                // the list.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.audio.playlist.getItem(i);
                    // Null entries are skipped.
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean matches = audioItem.isSameAs(current);
                        if (this.audio.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                            // The cached flag is cleared unless the network is up and the cached
                            // file exists.
                            if (cacheItem.isCached() && !(networkAvailable && this.audio.isCached(key))) {
                                this.audio.audioCacheService.setCached(key, false);
                                writeAudio = true;
                            }
                            CacheState state = cacheItem.getState();
                            // When downloads are allowed, a queued item whose download is not
                            // complete gets its download started.
                            if (isOnMobileNetwork && state == CacheState.QUEUED) {
                                if (audioItem.hasDownload() && !audioItem.getDownload().isComplete()) {
                                    this.audio.audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(contains && matches)) {
                                this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                writeAudio = true;
                            }
                        }
                        // The current item takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state it is left as it
                        // is. This runs even when the cache service has no entry for the key.
                        if (contains && matches) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    writeAudio = true;
                                } else {
                                    this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    writeAudio = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                writeAudio = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the cached flags are cleared, using the same rule
                // as above.
                int size2 = this.audio.playlist.size();
                writeAudio = false;
                for (int i3 = 0; i3 < size2 && !isCancelled(); i3++) {
                    AudioItem audioItem2 = this.audio.playlist.getItem(i3);
                    if (audioItem2 != null) {
                        String key2 = audioItem2.getUri();
                        if (this.audio.audioCacheService.hasItem(key2) && this.audio.audioCacheService.getItem(key2).isCached() && !(networkAvailable && this.audio.isCached(key2))) {
                            this.audio.audioCacheService.setCached(key2, false);
                            writeAudio = true;
                        }
                    }
                }
            }
        } else {
            if (this.audio.playlist != null) {
                AudioCacheService cacheService = this.audio.audioCacheService;
            }
            writeAudio = false;
        }
        // true only if at least one cache entry was changed.
        return new Boolean(writeAudio);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // The list is redrawn only when something changed and the task was not cancelled.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = ((BaseAdapter) this.audio.getListAdapter());
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
