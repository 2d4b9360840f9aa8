/*
 * Applies Audio95846_PlaylistManager results to the Audio95846 activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, given the saved repeat and play
 * modes, synced to the service, and shown in the list and mode icons. A load also saves the
 * playlist back and refreshes the seek bar. PLAYLIST_NOT_LOADED falls back to expandPlaylist,
 * whose answer comes back as PLAYLIST_EXPANDED, and the refresh spinner ends on expansion success
 * or on ERROR_EXPANDING.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95846PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio95846 activity;

	public Audio95846PlaylistManagerReceiver(Audio95846 audio95846) {
		super();
		activity = audio95846;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if ("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the previous one. A service with no playlist also takes the new one.
			boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode mode = activity.getRepeatMode();
			PlayMode playMode = activity.getPlaylistMode();
			Playlist savedPlaylist = Audio95846_PlaylistManager.getCurrentPlaylist();
			// A null playlist leaves the activity unchanged.
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlayMode(playMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshListView(activity.getListView());
				
				activity.updateModeIcons();
				
				// Writes the playlist, now carrying the current modes, back to the JSON file
				// through the manager.
				activity.savePlaylist();
				
				if (serviceTakesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
            	activity.updateSeekBar();
            	
				// A paused playback of this playlist restarts the blinking time, which the seek
				// bar refresh above does not start.
				if (activity.audioService != null && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlayerState.Paused)) {
	            	activity.startTimeBlinking();
				}
			}
		}
		else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		}
		else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode mode = activity.getRepeatMode();
			PlayMode playMode = activity.getPlaylistMode();
			Playlist savedPlaylist = Audio95846_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlayMode(playMode);

				activity.syncServicePlaylist(activity.playlist);
				
				activity.refreshListView(activity.getListView());
				
				activity.updateModeIcons();

				if (serviceTakesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Hidden even when no playlist was delivered.
			activity.hideRefreshProgress();
		}
		else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.obnono.kisho.app.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner. An unknown status
				// name makes valueOf throw IllegalArgumentException.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
