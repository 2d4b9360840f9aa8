/*
 * Turns the FileDownloader's progress broadcasts into cache state changes on AudioCacheService and
 * rebroadcasts them under the service's own actions. A download started by downloadAudio moves
 * from QUEUED to DOWNLOADING, then ends as DOWNLOADED (also marked cached), CANCELLED or ERROR.
 * Only URIs that already have an item in the service's cache are updated, so broadcasts for
 * unknown URIs change nothing.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public FileDownloaderReceiver(
			final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent){
		final String action = intent.getAction();
		// Check the status of the file
		if ("com.example.kisho.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String from = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			if(from!=null && from.length()>0 && this.service.cache.hasItem(from)) {
				final String to = intent.getStringExtra("com.example.kisho.app.extra.TO_PATH");
				this.service.cache.setStatus(from, CacheState.DOWNLOADING);
				// Notify any listeners that an audio file is being downloaded
				this.service.broadcastDownloading(from, to);
			}
		}
		if ("com.example.kisho.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String from = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			if(from==null || from.length()==0 || !this.service.cache.hasItem(from)) {
				return;
			}
			final String to = intent.getStringExtra("com.example.kisho.app.extra.TO_PATH");
			// The audio file is now cached
			this.service.cache.setCached(from, true);
			this.service.cache.setStatus(from, CacheState.DOWNLOADED);
			// The autoplay flag set by downloadAudio travels through the downloader intent and
			// back here, so receivers of DOWNLOADED get the same flag the download was started
			// with.
			final boolean autoplay = intent.getBooleanExtra("com.example.kisho.app.extra.AUTOPLAY", false);
			// Notify any listeners that an audio file has been cached
			this.service.broadcastDownloaded(from, to, autoplay);
		} else if ("com.example.kisho.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String from = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			if(from==null || from.length()==0 || !this.service.cache.hasItem(from)) {
				return;
			}
			// Mark the download as cancelled
			this.service.cache.setStatus(from, CacheState.CANCELLED);
		} else if ("com.example.kisho.app.FileDownloader.broadcast.ERROR".equals(action)) {
			final String from = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			if(from==null || from.length()==0 || !this.service.cache.hasItem(from)) {
				return;
			}
			this.service.cache.setStatus(from, CacheState.ERROR);
			final String message = intent.getStringExtra("com.example.kisho.app.extra.ERROR_MESSAGE");
			// A non-empty message is handed to broadcastErrorFile, which places it in the FILE
			// extra; otherwise broadcastError sends an ERROR broadcast with an empty FILE extra.
			if(message!=null && message.length()>0) {
				this.service.broadcastErrorFile(message);
			} else {
				// Notify any listeners that an error has occurred
				this.service.broadcastError();
			}
		}
	}
}
