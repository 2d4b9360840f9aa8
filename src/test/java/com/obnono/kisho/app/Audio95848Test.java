/*
 * Drives Audio95848 in Robolectric as a user would; it lists two asset rows and a live-stream row.
 * Before each test, setUp launches the screen through ScreenTestSupport. The tests then act on
 * rows, buttons and menus, and check views, the audio service, toasts, dialogs, preferences and
 * started intents. The live-stream info test runs inside
 * ScreenTestSupport.listeningToTheLiveStream and builds its expected text from StubServer's
 * constants. Asset info tests register fake tags with ShadowMediaMetadataRetriever first. Rotation
 * tests reassign screen to the instance returned by host.rotate.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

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
 * Screen Audio95848 (two assets and a live stream) started from its launcher entry and used as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio95848Test {
	/**
	 * Test helper that holds the audio service and the application which the assertions inspect.
	 */
	private ScreenTestSupport host;
	/**
	 * Kept so that rotate can drive the lifecycle; rotation yields a new activity.
	 */
	private ActivityController<Audio95848> controller;
	/**
	 * The current activity; rotation tests replace it.
	 */
	private Audio95848 screen;

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
		controller = host.launch(Audio95848.class);
		screen = controller.get();
	}

	@Test
	public void opensWithTheArraysTracksAndIndicators() {
		String[] titles = screen.getResources().getStringArray(R.array.Audio95848_track_titles);
		// The resource array holds exactly three tracks, and the list shows them in the same
		// order.
		assertEquals(3, titles.length);
		assertEquals(titles.length, screen.getListAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], host.titleOf(i));
		}
		// On opening, the background image is loaded and both mode indicators show their off
		// icons.
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
		assertEquals(R.drawable.ic_indicator_shuffle_off, host.iconOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, host.iconOf(R.id.indicator_repeat));
	}

	@Test
	public void tapOnARowPlaysIt() {
		// Row 1 is the second asset; playing it should switch the controls to their playing
		// layout.
		host.tapRow(1);

		assertTrue(host.audioService.isPlaying());
		assertEquals("High Chime", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// The seek bar's maximum is the track duration, and the total time label shows it as
		// minutes and seconds.
		assertEquals("0:05", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.current_track_marker).getVisibility());
	}

	@Test
	public void playPauseNextPreviousStop() {
		host.tapRow(0);

		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// After 500 ms of main-looper time, the paused current time must have changed visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != time.getVisibility());
		// Resuming must leave the current time visible, whatever phase the blink was in.
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		host.click(R.id.next);
		assertEquals("High Chime", host.text(R.id.track_title));
		// Prev from the second row goes back to the first.
		host.click(R.id.prev);
		assertEquals("Low Chime", host.text(R.id.track_title));

		host.click(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		// The options menu's stop item is checked too. idle runs the main-looper work it posts
		// before the state is checked.
		host.tapRow(1);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		host.tapRow(0);

		// The seek is in milliseconds: 3000 becomes position 3000 and is shown as 0:03.
		host.seek(3000);

		assertEquals(3000, host.audioService.getPosition());
		assertEquals("0:03", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggles() {
		host.tapRow(0);

		// The shuffle box switches the playlist to SHUFFLE, changes the icon and shows a toast.
		host.click(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_on, host.iconOf(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(PlayMode.SHUFFLE, host.audioService.getPlaylist().getPlayMode());

		// Two clicks from the off state end on ALL_TRACKS; only the final state is checked.
		host.click(R.id.indicator_repeat_box);
		host.click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_all, host.iconOf(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

		// The modes are read back from this preferences file, stored as their enum names.
		android.content.SharedPreferences settings = screen.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStats() throws Throwable {
		// The block runs through the helper that sets up listening to the live stream, and the
		// expected figures come from StubServer.
		ScreenTestSupport.listeningToTheLiveStream(() -> {
			// Asked twice, closed with OK in between: the figures are fetched each time
			for (int time = 0; time < 2; time++) {
				host.contextItem(2, R.string.audio_context_menu_track_info);

				AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
				assertTrue(info.isShowing());
				// The expected text is joined with the system line separator, so it matches only
				// if the screen uses that same separator.
				String line = System.getProperty("line.separator");
				// For the live row, the title view holds the stream's name and the current song,
				// separated by a blank line.
				assertEquals("Kisho Live Radio" + line + line + StubServer.SONG, host.text(info, R.id.title_text));
				// The server stats form five labelled lines; the listener figures reflect this
				// test's single connection.
				assertEquals("Status: online" + line + "Listeners: 1 (1 unique)" + line + "Peak listeners: 1" + line
						+ "Max listeners: " + StubServer.MAX_LISTENERS + line + "Bitrate: " + StubServer.BITRATE + " kbps",
						host.text(info, R.id.shoutcast_text));
				assertEquals("The local sample live stream.", host.text(info, R.id.description_text));
				// Closes the dialog with OK. idle then runs the queued work, so the second request
				// starts from a closed dialog.
				info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				host.idle();
			}
		});
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRotation() {
		// Tags are keyed by this asset's DataSource and must be registered before the request
		// reads them.
		DataSource source = host.asset("Audio95848/high_chime.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kisho Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

		host.contextItem(1, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("High Chime", host.text(info, R.id.title_text));
		assertEquals("Kisho Band", host.text(info, R.id.artist_text));
		assertEquals("Chimes", host.text(info, R.id.album_text));
		assertEquals("2017", host.text(info, R.id.year_text));
		assertEquals("A one-second 784 Hz sine tone.", host.text(info, R.id.description_text));

		// After rotation, the old dialog must be closed and a new one shown with the same artist.
		screen = host.rotate(controller);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertFalse(info.isShowing());
		assertTrue(restored.isShowing());
		assertEquals("Kisho Band", host.text(restored, R.id.artist_text));
	}

	@Test
	public void trackInfoBeingReadSurvivesRotationWhileTheListLoads() {
		// A no-op executor drops every AsyncTask, so the tags are never read and the info stays in
		// its loading state.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });	// the tags are still being read
		host.contextItem(1, R.string.audio_context_menu_track_info);
		// Marks the playlist as loading in the preferences the test names, so the recreated screen
		// starts with its list counted as loading.
		screen.getSharedPreferences("com.example.kisho.app.Audio95848.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();

		screen = host.rotate(controller);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The restored dialog already shows the row's title, even though the tags were never read.
		assertEquals("High Chime", host.text(info, R.id.title_text));
	}

	@Test
	public void setsRingtoneButNotFromTheLiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Row 0 is an asset, so the ringtone is set, provided storage is mounted.
		host.contextItem(0, R.string.audio_context_menu_ringtone);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Row 2 is the live stream: setting it as the alarm sound is refused with a toast, and no
		// service is started.
		host.contextItem(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sharesTheRowAndThePlayingTrack() {
		// Sharing from the context menu uses the row's title.
		host.contextItem(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to High Chime", share.getStringExtra(Intent.EXTRA_TEXT));

		host.tapRow(0);
		// Sharing from the options menu uses the track the service is playing: row 0 here.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Low Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
