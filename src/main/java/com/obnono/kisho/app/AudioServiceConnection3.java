package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the player service once bound and brings the activity and the service's playlist into
 * line.
 */
final class AudioServiceConnection3 implements ServiceConnection {

	final PlayerActivity audio;

	AudioServiceConnection3(PlayerActivity audioActivity) {
		this.audio = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.audio.audioService = (AudioService) ((AudioCacheBinder) iBinder).getService();
		// Set before the UI updates below, which may depend on it.
		this.audio.serviceConnected = true;
		this.audio.updateSeekBar();
		PlayerActivity.updateControls();
		// A paused service is resumed as soon as it is bound.
		if (this.audio.audioService.getState() == PlayerState.Paused) {
			PlayerActivity.resumePlayback(audio);
		}
		if (this.audio.playlist != null && null != this.audio.audioService) {
			Playlist audioService2 = this.audio.audioService.getPlaylist();
			// A service with no playlist, or an empty one, is given the activity's playlist and
			// started.
			if (null == audioService2 || audioService2.size() == 0) {
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.play();
				this.audio.audioService.setPlayMode(PlayerActivity.getLastPosition());
			} else if (this.audio.playlist.equalsPlaylist(audioService2)) {
				this.audio.playlist = audioService2;
				this.audio.audioService.play();
				this.audio.audioService.setPlayMode(PlayerActivity.getLastPosition());
				PlayerActivity.getLastPosition();
				PlaylistAdapter playlistAdapter = ((PlaylistAdapter) this.audio.getListAdapter());
				if (null != playlistAdapter) {
					playlistAdapter.updatePlaylist(audioService2);
				}
			}
			PlayerActivity.getLastPosition();
			// The list is reloaded and scrolled back to its saved position only when flagged.
			if (this.audio.listNeedsRefresh) {
				PlayerActivity.reloadPlaylistView(this.audio);
				PlayerActivity.scrollToSavedPosition(this.audio);
			}
		}
		PlayerActivity.refreshUi(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		this.audio.serviceConnected = false;
	}
}
