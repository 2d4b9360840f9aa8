/*
 * Drives Audio95849 in Robolectric as a user would; its list expands a podcast feed served by
 * StubServer into episodes, followed by one asset. setUp starts the server before the screen is
 * launched, because opening expands the feed. The feed tests check that the expanded list is saved
 * as a JSON file and that its status is recorded. One test stops the server and relaunches, to
 * show that a later start lists the episodes from that saved file. The other tests cover playback,
 * seeking, modes, track info across rotation, ringtones, sharing and the menus, through
 * ScreenTestSupport.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen Audio95849 started from its launcher entry and used as a user would. Its list is
 * expandable: the podcast feed on the local stand-in server and one asset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio95849Test {
	/**
	 * Serves the podcast feed; it is null once a test has stopped it itself.
	 */
	private StubServer server;
	/**
	 * Test helper holding the audio service and application the assertions inspect.
	 */
	private ScreenTestSupport host;
	/**
	 * Drives the lifecycle for rotation and for the shutdown before a relaunch.
	 */
	private ActivityController<Audio95849> controller;
	/**
	 * The current activity; rotation tests replace it.
	 */
	private Audio95849 screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		host = new ScreenTestSupport();
		controller = host.launch(Audio95849.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		// The null check covers the test that stops the server itself and clears the field.
		if (server != null)
			server.stop();
	}

	@Test
	public void opensByExpandingThePodcastFeedIntoItsEpisodes() {
		// Three rows: the feed's two episodes in feed order, then the asset. The feed itself gets
		// no row.
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Episode 1", host.titleOf(0));
		assertEquals("Episode 2", host.titleOf(1));
		assertEquals("Welcome Tone", host.titleOf(2));
		// Expanding the feed writes the list to app storage and marks its status SAVED.
		assertTrue(screen.getFileStreamPath("Audio95849_playlist.json").isFile());
		assertEquals(PlaylistStatus.SAVED, Audio95849_PlaylistManager.readStatus(screen));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerAndALaterStartLoadsTheSavedList() {
		// Deletes the saved list first, so its existence afterwards proves the refresh wrote it
		// again.
		assertTrue(screen.getFileStreamPath("Audio95849_playlist.json").delete());

		// The host builds the action bar's menu
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

		// While the refresh runs, the refresh item shows an action view; after idle it has none.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.idle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertTrue(screen.getFileStreamPath("Audio95849_playlist.json").isFile());

		// Without the feed's server, a new start can only list the episodes by loading the saved JSON
		server.stop();
		server = null;
		// The old activity is destroyed fully before the new one is launched.
		controller.pause().stop().destroy();
		Audio95849 later = host.launch(Audio95849.class).get();
		boolean loaded = false;
		// Any broadcast whose action ends with the PLAYLIST_LOADED name counts; |= keeps a match
		// found earlier.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents())
			loaded |= sent.getAction().endsWith("PlaylistManager.broadcast.PLAYLIST_LOADED");
		assertTrue(loaded);
		// The relaunched list has the same three rows as the first.
		assertEquals(3, later.getListAdapter().getCount());
	}

	@Test
	public void tapOnARowPlaysIt() {
		// Row 2 is the asset; playing it should switch the controls to their playing layout.
		host.tapRow(2);

		assertTrue(host.audioService.isPlaying());
		assertEquals("Welcome Tone", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, host.row(2).findViewById(R.id.current_track_marker).getVisibility());
	}

	@Test
	public void pauseNextPreviousStop() {
		// Starts on the first episode, so next and prev move between the two episodes.
		host.tapRow(0);

		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		host.click(R.id.next);
		assertEquals("Episode 2", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Episode 1", host.text(R.id.track_title));
		assertTrue(host.audioService.isPlaying());

		host.click(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		// Play after stop resumes playback. The menu stop then needs idle before its effect can be
		// seen.
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		host.tapRow(2);

		// The seek is in milliseconds: 2000 is shown as 0:02.
		host.seek(2000);

		assertEquals(2000, host.audioService.getPosition());
		assertEquals("0:02", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggles() {
		host.tapRow(0);

		host.click(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_on, host.iconOf(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(PlayMode.SHUFFLE, host.audioService.getPlaylist().getPlayMode());

		// Here repeat is set through the options menu, not the indicator box, and the icon must
		// follow.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, host.iconOf(R.id.indicator_repeat));
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

		android.content.SharedPreferences settings = screen.getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));

		// The menu is built and prepared by hand; preparing it must check the items for the
		// current modes.
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRotation() {
		// Tags are keyed by the asset's DataSource and must be registered before the request.
		DataSource source = host.asset("Audio95849/welcome_tone.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kisho Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

		host.contextItem(2, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Welcome Tone", host.text(info, R.id.title_text));
		assertEquals("Kisho Band", host.text(info, R.id.artist_text));
		assertEquals("Tones", host.text(info, R.id.album_text));
		assertEquals("2017", host.text(info, R.id.year_text));
		assertEquals("A one-second 262 Hz sine tone.", host.text(info, R.id.description_text));

		// After rotation, the old dialog is closed and a new one shows the same artist.
		screen = host.rotate(controller);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertFalse(info.isShowing());
		assertTrue(restored.isShowing());
		assertEquals("Kisho Band", host.text(restored, R.id.artist_text));
	}

	@Test
	public void trackInfoBeingReadSurvivesRotationWhileTheListLoads() {
		// A no-op executor drops every AsyncTask, so the tags are never read during the rotation.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });	// the tags are still being read
		host.contextItem(2, R.string.audio_context_menu_track_info);

		screen = host.rotate(controller);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Welcome Tone", host.text(info, R.id.title_text));
	}

	@Test
	public void setsRingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Row 2 is the asset; with storage mounted it becomes the default ringtone.
		host.contextItem(2, R.string.audio_context_menu_ringtone);

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesTheEpisodeWithItsShowAndTheTrackPlaying() {
		host.contextItem(1, R.string.audio_context_menu_share);

		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// An episode's share text adds the episode's author, the show's title, the host, and the
		// enclosure URL.
		assertEquals("Listening to Episode 2 (Kisho Tone Studio, Kisho Sample Podcast, localhost) http://localhost:8765/episodes/episode2.ogg", share.getStringExtra(Intent.EXTRA_TEXT));

		// The action bar's share item tells what the service plays
		host.tapRow(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Welcome Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutDialogShowsTheVersion() {
		// The About dialog shows the version string.
		shadowOf(screen).clickMenuItem(R.id.menu_about);

		assertEquals("Version 4.6.2", host.text(ShadowDialog.getLatestDialog(), R.id.app_version));
	}

	@Test
	public void goToCurrentTrackToasts() {
		// If nothing has played yet, going to the current track only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);

		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
