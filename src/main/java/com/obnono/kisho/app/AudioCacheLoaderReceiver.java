/*
 * Completes an asynchronous cache load for AudioCacheService. When the loader reports as loaded
 * the file the service is waiting on, the parcelled AudioCacheMap replaces the service's cache. On
 * a loaded, cancelled or error report it rebroadcasts the outcome and clears the service's loading
 * flag and name. Broadcasts naming any other file are ignored, so a stale or superseded load
 * cannot overwrite the service's state.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(
			final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Check if we have finished loading a saved cache file
		final String action = intent.getAction();
		if("com.example.kisho.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			// Matching against loadingFileName drops results for loads the service is no longer
			// waiting on; after each finished load the name is reset to empty.
			if(extra==null || !extra.equals(this.service.loadingFileName)) {
				return;
			}
			// Recording the source file makes onDestroy save this cache back to the same file.
			this.service.autoSaveFileName = extra;
			this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.example.kisho.app.extra.AUDIO_CACHE");
			if(extra.equals(this.service.pendingLoadFileName)) {
				this.service.pendingLoadFileName = "";
			}
			// Set the parcelable cache's listener
			this.service.cache.setListener(new LoadedCacheListener(this));
			this.service.broadcastLoaded(extra);
			this.service.loading = false;
			this.service.loadingFileName = "";
		} else if("com.example.kisho.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(extra==null || !extra.equals(this.service.loadingFileName)) {
				return;
			}
			this.service.broadcastCancelled(extra);
			this.service.loading = false;
			this.service.loadingFileName = "";
		} else if("com.example.kisho.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(extra==null || !extra.equals(this.service.loadingFileName)) {
				return;
			}
			this.service.broadcastError();
			this.service.loading = false;
			this.service.loadingFileName = "";
		}
	}
}
