/*
 * Drives the playback service through start intents like the ones the screens send. The media
 * player shadows prepare every source at once and play it for DURATION ms, so moving the main
 * looper's clock past DURATION ends a track. setUp gives the service a playlist built from the
 * Audio95846 resource arrays, with repeat off and auto play off. Tests read the outcome from
 * broadcasts the application shadow recorded, filtered by action and the default category, and
 * from the service and playlist getters. One test also starts the ringtone service with a folder
 * that does not exist.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SetRingtoneService driven by start intents as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Length of every source in ms; finishTrack idles 5001 ms so that each track's end has fired.
	 */
	private static final int DURATION = 5000;

	private Application app;
	private AudioService service;
	/**
	 * The same object the service was given; tests check its current index and player state after
	 * the service acts.
	 */
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source (asset descriptor or URL) plays for DURATION ms, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = buildPlaylist("Audio95846/playlist_531252_550641_95846", R.array.Audio95846_track_files,
				R.array.Audio95846_track_titles, R.array.Audio95846_track_descriptions, R.array.Audio95846_track_types);
		// As playTrack hands the playlist over
		service.setPlaylist(playlist);
		service.refresh();
		service.setAutoPlay(false);
	}

	private Playlist buildPlaylist(String name, int files, int titles, int descriptions, int types) {
		// Every list built here expands automatically, plays sequentially and does not repeat. The
		// tracks come from the four resource arrays passed in.
		return new PlaylistExpander(app).setName(name).setTracks(app, files, titles, descriptions, types)
				.setExpandMode(ExpandMode.AUTOMATIC).setPlayMode(PlayMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setActivityName("com.obnono.kisho.app.Audio95846").build();
	}

	private void send(String action, int trackIndex) {
		// The constructor with a context and a class makes the intent explicit for the service,
		// with no data URI.
		Intent intent = new Intent(action, null, app, AudioService.class);
		// The index selects which playlist item the play action starts.
		intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", 0);
		// Delivered straight to onStartCommand. Idling afterwards runs what the service posted, so
		// preparation and the state broadcasts have happened by the time send returns.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only intents with both this action and the default category are returned.
	 */
	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_DEFAULT)) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast, in send order; one play gives "[Preparing,
	 * Playing]".
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts("com.obnono.kisho.app.broadcast.STATE_CHANGED")) {
			states.add(intent.getStringExtra("com.obnono.kisho.app.extra.STATE"));
		}
		return states;
	}

	/** Lets the current track play to its end. */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
	}

	@Test
	public void playsTrackByIndex() {
		// Index 1 rather than 0, so a service that ignored the index would show the wrong title
		// below.
		send(service.getPlayAction(), 1);

		List<String> states = states();
		assertEquals("[Preparing, Playing]", states.toString());
		assertTrue(service.isPlaying());
		assertEquals(playlist.getItem(1).getTitle(), service.getNowPlayingText());
		List<Intent> texts = broadcasts("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
		assertEquals(playlist.getItem(1).getTitle(), texts.get(texts.size() - 1).getStringExtra("com.obnono.kisho.app.extra.NOW_PLAYING_TEXT"));
		// One play must give exactly one track change.
		assertEquals(1, broadcasts("com.obnono.kisho.app.broadcast.TRACK_CHANGED").size());
		assertEquals(DURATION, service.getDuration());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
	}

	@Test
	public void advancesAtTrackEndAsRepeatSays() {
		int last = playlist.size() - 1;

		// Repeat off: the last track ends and the player stops
		send(service.getPlayAction(), last);
		finishTrack();
		assertTrue(service.isStopped());
		// Stopping at the end leaves the current index on the last track.
		assertEquals(last, playlist.getCurrentIndex());

		// Repeat one: the track plays again
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		// Counted before the track ends so the later check sees only the reload caused by
		// repeating.
		int loads = broadcasts("com.obnono.kisho.app.broadcast.TRACK_CHANGED").size();
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		// Replaying the same track counts as one more track change.
		assertEquals(loads + 1, broadcasts("com.obnono.kisho.app.broadcast.TRACK_CHANGED").size());

		// Repeat all: the last track wraps to the first
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), last);
		finishTrack();
		assertTrue(service.isPlaying());
		// After wrapping, the current item is the first in the list.
		assertTrue(AudioItem.areSame(playlist.getItem(0), service.getCurrentItem()));
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		// As the shuffle toggle does with a track selected: that track leads the new order
		playlist.setCurrentIndex(0);
		playlist.setPlayMode(PlayMode.SHUFFLE);
		// Shuffles after the index is set, so track 0 leads the new order.
		playlist.shuffle();
		send(service.getPlayAction(), 0);

		Set<String> played = new HashSet<String>();
		// One round per track: each must be playing and have a URI not heard before in this run,
		// because a repeat makes add return false.
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(service.isPlaying());
			assertTrue(played.add(service.getCurrentItem().getUri()));
			finishTrack();
		}
		// With repeat off, the end of the last shuffled track stops playback.
		assertTrue(service.isStopped());
	}

	/**
	 * Switches the service to the Audio95848 playlist and returns the index of its first
	 * live-stream track, or -1 when it has none.
	 */
	private int liveStreamOf95848() {
		Playlist streams = buildPlaylist("Audio95848/playlist_531252_550641_95848", R.array.Audio95848_track_files,
				R.array.Audio95848_track_titles, R.array.Audio95848_track_descriptions, R.array.Audio95848_track_types);
		service.setPlaylist(streams);
		for (int i = 0; i < streams.size(); i++) {
			if (streams.getItem(i).getType().isLiveStream()) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void unplayableTrackBroadcastsError() {
		int live = liveStreamOf95848();
		// The shadow player throws this IOException when the live stream's URI is set as its
		// source, so preparing fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getItem(live).getUri()), new IOException("unreachable"));

		send(service.getPlayAction(), live);

		assertTrue(service.isStopped());
		// The first ERROR broadcast must carry a message extra.
		assertNotNull(broadcasts("com.obnono.kisho.app.broadcast.ERROR").get(0).getStringExtra("com.obnono.kisho.app.extra.ERROR_MESSAGE"));
	}

	private void setRingtone(AudioItem item, String folder) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.obnono.kisho.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent is called on the test thread, so the service's work is finished when it
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void ringtoneFromMissingFileIsAnError() {
		// Storage is reported as mounted, so the missing folder is the only thing the test varies.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The asset is looked up in a folder that does not exist
		setRingtone(playlist.getItem(0), "no_such_folder");

		assertEquals(1, broadcasts("com.obnono.kisho.app.SetRingtoneService.ERROR").size());
		// No default ringtone may have been set by the failed attempt.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
