package com.obnono.kisho.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands it, takes the screens' start intents and
 * broadcasts its state, seeks, now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	// Sent back with every state change, as the screens sent it
	private int playerType;
	// A START intent plays the playlist's current track when this is set and nothing plays
	private boolean autoPlay;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", playerType);
		if ("com.obnono.kisho.app.audio.action.START".equals(action)) {
			if (autoPlay && isStopped() && playlist != null) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra("com.obnono.kisho.app.extra.TRACK_INDEX", -1);
			// No current track yet: start the list as NEXT does from there
			if (index == -1 && playlist != null && playlist.next(AdvanceReason.MANUAL)) {
				index = playlist.getCurrentIndex();
			}
			play(index);
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				load(playlist.getCurrentItem());
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null) {
				if (playlist.next(AdvanceReason.MANUAL)) {
					load(playlist.getCurrentItem());
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.obnono.kisho.app.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.obnono.kisho.app.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.obnono.kisho.app.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.obnono.kisho.app.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.obnono.kisho.app.audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist just handed over in step with the player: it takes the player's state.
	 */
	public void refresh() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while a track is preparing, playing or paused.
	 */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/**
	 * True once the current track is prepared, until it stops.
	 */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * True when the current track is played from a URL rather than from the assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return (currentItem != null && isActive()) ? currentItem.getTitle() : getString(R.string.no_track);
	}

	/**
	 * The play position in milliseconds, or -1 when no track is prepared.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in milliseconds, or -1 when no track is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = new Intent("com.obnono.kisho.app.broadcast.POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.obnono.kisho.app.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public void setPosition(int position) {
		seekTo(position);
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlayMode getPlayMode() {
		return playlist != null ? playlist.getPlayMode() : PlayMode.SEQUENTIAL;
	}

	/**
	 * Resumes the track at the index when it is the paused one, keeps it when it already plays,
	 * and otherwise starts it.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (!AudioItem.areSame(item, currentItem) || isStopped()) {
			load(item);
		}
		else if (isPaused()) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		if (isActive()) {
			releasePlayer();
			setState(PlayerState.Stopped);
			broadcastNowPlayingText();
		}
	}

	/**
	 * Prepares the item, an asset from the playlist's folder or a URL, and starts it once prepared.
	 */
	private void load(AudioItem item) {
		releasePlayer();
		currentItem = item;
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String filePath = item.getUri();
				String assetFolder = playlist.getFolder();
				if (assetFolder != null && !"".equals(assetFolder)) {
					filePath = assetFolder + "/" + filePath;
				}
				AssetFileDescriptor afd = getAssets().openFd(filePath);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		} catch (IOException e) {
			error(e.toString());
			return;
		}
		Intent intent = new Intent("com.obnono.kisho.app.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
		setState(PlayerState.Preparing);
		broadcastNowPlayingText();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(AdvanceReason.TRACK_ENDED)) {
			load(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void error(String message) {
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = new Intent("com.obnono.kisho.app.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obnono.kisho.app.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		refresh();
		Intent intent = new Intent("com.obnono.kisho.app.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obnono.kisho.app.extra.STATE", state.name());
		intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obnono.kisho.app.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}
}
