package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that listens for messages from the
 * playlist manager.
 */
public class Audio95849PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio95849 activity;

	public Audio95849PlaylistManagerReceiver (Audio95849 activity)
	{
		super ();
		this.activity = activity;
	}

	/**
	 * Respond to messages from the PlaylistManager.
	 * 
	 * @param context the application context within which the Broadcast
	 * Receiver runs
	 * 
	 * @param serviceIntent the Intent containing the message information.
	 */
	@Override
	public void onReceive(Context context, Intent serviceIntent)
	{
		String action = serviceIntent.getAction();
		if ("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Whether the service has no playlist or a compatible one
			boolean serviceTakesPlaylist = (    activity.audioService != null
					&& (    activity.audioService.getPlaylist() == null 
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayMode playMode = activity.getPlaylistMode();

			// Get the loaded playlist
			Playlist freshPlaylist = Audio95849_PlaylistManager.getCurrentPlaylist();
			if (freshPlaylist != null)
			{
				activity.playlist = freshPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayMode(playMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				// The loaded playlist is saved again right after loading.
				activity.savePlaylist();
				if (serviceTakesPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if (    activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused)
				{
					// A paused service makes the current time blink after updateSeekBar.
					activity.startTimeBlinking();
				}
			}
		}
		else if ("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no usable saved playlist, a fresh expand is started instead.
			activity.expandPlaylist();
		}
		else if ("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Whether the service has no playlist or a compatible one
			boolean serviceTakesPlaylist = (    activity.audioService != null
					&& (    activity.audioService.getPlaylist() == null 
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayMode playMode = activity.getPlaylistMode();

			// Get the expanded playlist
			Playlist freshPlaylist = Audio95849_PlaylistManager.getCurrentPlaylist();
			if (freshPlaylist != null)
			{
				activity.playlist = freshPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayMode(playMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (serviceTakesPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no playlist was returned.
			activity.hideRefreshProgress();
		}
		else if ("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// The playlist was saved; nothing more to do
		}
		else if ("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = 
					serviceIntent.getStringExtra("com.obnono.kisho.app.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
				{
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
