/*
 * Installs the playlist produced by Audio95848_PlaylistManager into the activity. A loaded or
 * expanded playlist replaces the activity's, takes the stored repeat and shuffle modes, is synced
 * into the service and shown in the list. A failed load starts an expansion, and an expansion
 * error hides the refresh spinner. The new playlist is read from the manager's static current
 * playlist, not from the intent.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95848PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio95848 activity;

	public Audio95848PlaylistManagerReceiver(Audio95848 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the activity's playlist is replaced, so it compares the service with
			// the old list: true when the service has no playlist or holds the same one.
			boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes come from preferences, not from the incoming playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio95848_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayMode(playlistMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// A loaded playlist is saved again; the expanded one is not, since its EXPAND
				// request already asked for saving after expanding.
				activity.savePlaylist();

				if (serviceTakesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if (activity.audioService != null) {
					if (activity.isServicePlaying()) {
						// A paused service restarts the blinking indicator for the reloaded list.
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.loadingIndicator != null) {
								activity.loadingIndicator.startBlinking();
							}
						}
					}
				}
			}
		} else if ("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayMode playlistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = Audio95848_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayMode(playlistMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (serviceTakesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no expanded playlist is available.
			activity.hideRefreshProgress();
		} else if ("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.example.kisho.app.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
				// action.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
