/*
 * Finishes an asynchronous cache save for AudioCacheService. For the file whose name matches
 * savingFileName, it rebroadcasts the saved, cancelled or error outcome, clears the saving flag
 * and name, and then starts any load queued by requestLoad. The queued load runs whatever the save
 * outcome, so switching caches does not wait on a save that failed or was cancelled.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheSaverReceiver(
			final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Check if we have finished saving a cache file
		final String action = intent.getAction();
		if("com.example.kisho.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			// Broadcasts for a file other than the one currently being saved are ignored.
			if(extra==null || !extra.equals(this.service.savingFileName)) {
				return;
			}
			this.service.broadcastSaved(extra);
			this.service.saving = false;
			this.service.savingFileName = "";
			// Example: requestLoad("b.dat") while autoSaveFileName is "a.dat" sets
			// pendingLoadFileName to "b.dat" and saves "a.dat"; the SAVED broadcast for "a.dat"
			// lands here, and loadCache("b.dat") starts the loader.
			if(this.service.pendingLoadFileName!=null && this.service.pendingLoadFileName.length()>0) {
				this.service.loadCache(this.service.pendingLoadFileName);
				this.service.pendingLoadFileName = "";
			}
		} else if("com.example.kisho.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(extra==null || !extra.equals(this.service.savingFileName)) {
				return;
			}
			this.service.broadcastCancelled(extra);
			this.service.saving = false;
			this.service.savingFileName = "";
			if(this.service.pendingLoadFileName!=null && this.service.pendingLoadFileName.length()>0) {
				this.service.loadCache(this.service.pendingLoadFileName);
				this.service.pendingLoadFileName = "";
			}
		} else if("com.example.kisho.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			final String extra = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(extra==null || !extra.equals(this.service.savingFileName)) {
				return;
			}
			this.service.broadcastError();
			this.service.saving = false;
			this.service.savingFileName = "";
			if(this.service.pendingLoadFileName!=null && this.service.pendingLoadFileName.length()>0) {
				this.service.loadCache(this.service.pendingLoadFileName);
				this.service.pendingLoadFileName = "";
			}
		}
	}
}
