/*
 * Drives the two playlist manager services with the intents the screens send. The outcome is read
 * from the static current playlist each manager holds, its stored status, the app's files and the
 * broadcasts the application shadow recorded. The Audio95849 manager expands a playlist from a
 * podcast feed fetched over HTTP, so its tests run the stub server or their own HttpServer on the
 * same port. The Audio95846 manager loads and saves the JSON file named by the FILENAME extra.
 * Current playlists are static and outlive a single call, so each test sets the one it needs
 * before sending.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action prefixes for each manager's intents; EXTRA prefixes the extras both managers read.
	 */
	private static final String M46 = "com.obnono.kisho.app.Audio95846.PlaylistManager.";
	private static final String M49 = "com.obnono.kisho.app.Audio95849.PlaylistManager.";
	private static final String EXTRA = "com.obnono.kisho.app.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	/** The expansion the Audio95849 screen asks for: an empty named list, its arrays, save after. */
	private Intent expandIntent() {
		// The expansion fills the manager's current playlist, here an empty list with the screen's
		// name and modes.
		Audio95849_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app)
				.setName("Audio95849/playlist_531252_550641_95849")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayMode(PlayMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF)
				.build());
		// Passes the four resource arrays for the fixed tracks and the file to write.
		// SAVE_AFTER_EXPANDING set to true adds PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		return new Intent(M49 + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio95849_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio95849_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio95849_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio95849_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio95849_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void send46(String action) {
		// handleIntent runs onHandleIntent at once. Every call uses the same file name, so a SAVE
		// and a later LOAD touch the same file.
		Robolectric.buildIntentService(Audio95846_PlaylistManager.class,
				new Intent(M46 + action).putExtra(EXTRA + "FILENAME", "Audio95846_playlist.json")).create().handleIntent();
	}

	/** "action STATUS" of each broadcast sent so far. */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		// Drops everything up to "broadcast." from the action. For example, a PLAYLIST_NOT_LOADED
		// broadcast with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE", and a missing STATUS
		// prints as "null".
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			sent.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + " " + intent.getStringExtra(EXTRA + "STATUS"));
		return sent;
	}

	@Test
	public void expandListsTheFeedsEpisodesAndSavesThem() throws Exception {
		StubServer server = StubServer.start();
		try {
			// The server runs only while the expansion is handled, and the finally block stops it
			// even if handling throws.
			Robolectric.buildIntentService(Audio95849_PlaylistManager.class, expandIntent()).create().handleIntent();
		}
		finally {
			server.stop();
		}
		Playlist playlist = Audio95849_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.size());
		// Item 1 carries the feed's episode fields; item 2 comes from the resource arrays.
		AudioItem episode = playlist.getItem(1);
		assertEquals("Episode 2", episode.getTitle());
		assertEquals("http://localhost:8765/episodes/episode2.ogg", episode.getUri());
		assertEquals("A one-second 660 Hz tone.", episode.getDescription());
		assertEquals("Kisho Sample Podcast", episode.getShow());
		assertEquals("Kisho Tone Studio", episode.getName());
		assertEquals("welcome_tone.ogg", playlist.getItem(2).getUri());
		// Matches the part of the list's name before the slash.
		assertEquals("Audio95849", playlist.getFolder());
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts().toString());
		// The saved copy is in the app's private files directory.
		assertTrue(app.getFileStreamPath("Audio95849_playlist.json").isFile());
	}

	@Test
	public void saveThenLoadGivesTheSameTracksModesAndIndex() {
		Playlist saved = new PlaylistExpander(app)
				.setName("Audio95846/playlist_531252_550641_95846")
				.setTracks(app, R.array.Audio95846_track_files, R.array.Audio95846_track_titles, R.array.Audio95846_track_descriptions, R.array.Audio95846_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayMode(PlayMode.SHUFFLE)
				.setRepeatMode(RepeatMode.ALL_TRACKS)
				.build();
		// A nonzero index, so restoring it shows in the load.
		saved.setCurrentIndex(2);
		Audio95846_PlaylistManager.setCurrentPlaylist(saved);
		send46("action.SAVE");
		// Cleared so that the playlist read next can only be the one LOAD produced.
		Audio95846_PlaylistManager.setCurrentPlaylist(null);
		send46("action.LOAD");

		Playlist loaded = Audio95846_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals(saved.getItem(2).getDescription(), loaded.getItem(2).getDescription());
		assertEquals(PlayMode.SHUFFLE, loaded.getPlayMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED null]", broadcasts().toString());
		// A successful load leaves FRESH as the stored status.
		assertEquals(PlaylistStatus.FRESH, Audio95846_PlaylistManager.readStoredStatus(app));
	}

	@Test
	public void loadOfAMissingADayOldOrABrokenFileIsNotLoaded() throws Exception {
		// No file exists yet, so this load reports NOT_FOUND.
		send46("action.LOAD");
		Audio95846_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setName("Audio95846/x").build());
		send46("action.SAVE");
		File file = app.getFileStreamPath("Audio95846_playlist.json");
		// Sets the file back 25 * 60 * 60 * 1000 = 90,000,000 ms, an hour more than a day, which
		// makes the next load report STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
		send46("action.LOAD");
		// Text that is not a playlist makes the last load report ERROR_LOADING.
		Files.write(file.toPath(), "no playlist".getBytes("UTF-8"));
		send46("action.LOAD");
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED null, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());
		// None of the failed loads may leave the manager marked busy.
		assertFalse(Audio95846_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void cancelBeforeAnExpansionEndsItCancelled() {
		Audio95846_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setName("Audio95846/x").build());
		// Built without an intent, so the test calls both entry points itself.
		Audio95846_PlaylistManager manager = Robolectric.buildIntentService(Audio95846_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand, and EXPAND goes straight to onHandleIntent
		// afterwards, so the cancel is already recorded when the expansion starts.
		manager.onStartCommand(new Intent(M46 + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(M46 + "action.EXPAND"));
		// The cancel gives a single ERROR broadcast, with no PLAYLIST_EXPANDED.
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio95846_PlaylistManager.readStoredStatus(app));
	}

	@Test
	public void cancelDuringAnExpansionStopsIt() throws Exception {
		// A feed server that holds its answer until the CANCEL has been delivered.
		final CountDownLatch asked = new CountDownLatch(1);
		// Released by the test only after the CANCEL has been delivered.
		final CountDownLatch answer = new CountDownLatch(1);
		// Binds the port the feed URL uses, so the stub server must not be running at the same
		// time.
		HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
		feed.createContext("/podcast.xml", exchange -> {
			asked.countDown();
			try {
				// The wait is capped at 10 seconds, so the handler ends even if the latch is never
				// released.
				answer.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex) {
			}
			// Then serves the same feed file the stub server does.
			byte[] body = Files.readAllBytes(new File("stubs/server/podcast.xml").toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		final Audio95849_PlaylistManager manager = Robolectric.buildIntentService(Audio95849_PlaylistManager.class).create().get();
		final Intent expand = expandIntent();
		// The expansion runs on its own thread, so the test thread can send CANCEL while the feed
		// request is held open.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand));
		try {
			worker.start();
			// Once the request has reached the server, the expansion is known to be underway.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(new Intent(M49 + "action.CANCEL"), 0, 2);
			// The feed is answered only after the cancel, so the manager sees the cancel while it
			// still holds the feed.
			answer.countDown();
			worker.join(10000);
		}
		finally {
			feed.stop(0);
		}
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio95849_PlaylistManager.readStatus(app));
		// No episodes were added to the current playlist once the cancel was seen.
		assertEquals(0, Audio95849_PlaylistManager.getCurrentPlaylist().size());
	}
}
