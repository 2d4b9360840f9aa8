/*
 * Connects the player activity to its audio service by writing straight into the activity's
 * fields. On connect it stores the service, sets the connected flag, refreshes the seek bar and
 * reconciles the playlists. On disconnect it only clears the flag.
 */
package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio95848AudioServiceConnection implements ServiceConnection {

	final Audio95848 audio;

	Audio95848AudioServiceConnection(Audio95848 audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// The binder must be a ServiceBinder; any other type throws ClassCastException here.
		this.audio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
		this.audio.serviceConnected = true;
		this.audio.updateSeekBar();
		// A paused service makes the current time blink as soon as it is bound.
		if (this.audio.audioService.getState() == PlayerState.Paused) {
			if (this.audio.loadingIndicator != null) {
				this.audio.loadingIndicator.startBlinking();
			}
		}
		if (this.audio.playlist != null && null != this.audio.audioService) {
			Playlist servicePlaylist = this.audio.audioService.getPlaylist();
			// A missing or empty service playlist takes the activity's playlist. A matching one
			// replaces both the activity's copy and the adapter's, so both follow the service's
			// instance. A different non-empty playlist is left as it is.
			if (null == servicePlaylist || servicePlaylist.size() == 0) {
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.refresh();
				this.audio.audioService.setAutoPlay(Audio95848.sAutoPlay);
			} else if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
				this.audio.playlist = servicePlaylist;
				this.audio.audioService.refresh();
				this.audio.audioService.setAutoPlay(Audio95848.sAutoPlay);
				PlaylistAdapter playlistAdapter = ((PlaylistAdapter) this.audio.getListAdapter());
				if (null != playlistAdapter) {
					playlistAdapter.setPlaylist(servicePlaylist);
				}
			}
			// The list is reloaded, and so scrolled back to its saved position, only when flagged.
			if (this.audio.listNeedsRefresh) {
				this.audio.refreshList(this.audio.getListView());
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		this.audio.serviceConnected = false;
	}
}
