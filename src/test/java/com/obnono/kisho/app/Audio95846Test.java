/*
 * Drives Audio95846 in Robolectric as a user would, and checks what the user would see. Before
 * each test, setUp launches the screen through ScreenTestSupport. The tests then act on rows,
 * buttons, and context or options menu items, and check the visible views, the audio service's
 * state, toasts, dialogs, saved preferences and started intents. Track info tests register fake
 * tags with ShadowMediaMetadataRetriever for an asset's DataSource before asking for them.
 * Rotation tests take back a new screen from host.rotate, so the screen field must be reassigned
 * before it is used again.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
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
 * Screen Audio95846 started from its launcher entry and used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio95846Test {
	/**
	 * Test helper shared by all tests; it holds the audio service and the application that the
	 * assertions inspect.
	 */
	private ScreenTestSupport host;
	/**
	 * Kept so that rotate can drive the activity's lifecycle; rotation gives a new instance.
	 */
	private ActivityController<Audio95846> controller;
	/**
	 * The current activity; rotation tests replace it with the instance returned by host.rotate.
	 */
	private Audio95846 screen;

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
		controller = host.launch(Audio95846.class);
		screen = controller.get();
	}

	@Test
	public void opensWithTheArraysTracks() {
		// Row titles must match the resource array in count and order, so the list is built
		// straight from it.
		String[] titles = screen.getResources().getStringArray(R.array.Audio95846_track_titles);
		assertEquals(titles.length, screen.getListAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], host.titleOf(i));
		}
	}

	@Test
	public void tapOnARowPlaysIt() {
		// Row 1 is the second title in the array; playing it should switch the controls to their
		// playing layout.
		host.tapRow(1);

		assertTrue(host.audioService.isPlaying());
		assertEquals("Noon Tone", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The seek bar's range is the track duration, and the total time label shows that duration
		// as minutes and seconds.
		assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", host.text(R.id.time_total));
		// Only the playing row shows the current-track marker.
		assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.current_track_marker).getVisibility());
	}

	@Test
	public void playPauseNextPreviousStop() {
		// Play on a fresh screen starts the first row
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Morning Tone", host.text(R.id.track_title));

		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// Advancing the main looper by 500 ms must flip the current time's visibility; this is the
		// blink while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != time.getVisibility());

		// Next and prev move through list order: from the first row to the second and back.
		host.click(R.id.next);
		assertEquals("Noon Tone", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Morning Tone", host.text(R.id.track_title));
		assertTrue(host.audioService.isPlaying());

		// After stop, only the play button is shown again.
		host.click(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		host.tapRow(0);

		// The seek value is in milliseconds: 2000 goes to the service as position 2000 and is
		// shown as 0:02.
		host.seek(2000);

		assertEquals(2000, host.audioService.getPosition());
		assertEquals("0:02", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggles() {
		host.tapRow(0);

		// Each indicator box changes the service's mode, updates its icon and shows a toast.
		host.click(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_on, host.iconOf(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(PlayMode.SHUFFLE, host.audioService.getPlaylist().getPlayMode());

		// From the off state, one click on the repeat box gives ONE_TRACK.
		host.click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_one, host.iconOf(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

		// The modes are saved in this preferences file as their enum names, so they outlast the
		// activity.
		android.content.SharedPreferences settings = screen.getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		// Tags are keyed by the asset's DataSource, so they must be registered before the info
		// request reads them.
		DataSource source = host.asset("Audio95846/noon_tone.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kisho Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

		host.contextItem(1, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Noon Tone", host.text(info, R.id.title_text));
		assertEquals("Kisho Band", host.text(info, R.id.artist_text));
		assertEquals("Tones", host.text(info, R.id.album_text));
		assertEquals("2017", host.text(info, R.id.year_text));
		// The description does not come from the registered tags, so it must come from the
		// screen's own data for the track.
		assertEquals("A one-second 523 Hz sine tone.", host.text(info, R.id.description_text));

		// The dialog and its fields survive a rotation
		screen = host.rotate(controller);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertFalse(info.isShowing());
		assertTrue(restored.isShowing());
		assertEquals("Kisho Band", host.text(restored, R.id.artist_text));
	}

	@Test
	public void trackInfoBeingReadSurvivesRotationWhileTheListLoads() {
		// A no-op executor drops every AsyncTask, so the tag read never finishes and the info
		// stays in its loading state.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });	// the tags are still being read
		host.contextItem(1, R.string.audio_context_menu_track_info);
		// Marks the playlist as loading in the screen's playlist preferences, so the recreated
		// screen starts while its list counts as not ready.
		screen.getSharedPreferences("com.obnono.kisho.app.Audio95846.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();

		screen = host.rotate(controller);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog is still restored across rotation, and it already shows the row's title.
		assertEquals("Noon Tone", host.text(info, R.id.title_text));
	}

	@Test
	public void trackInfoOfUnreadableTagsShowsTitleAndDescriptionOnly() {
		// Makes tag reading throw for this asset; the dialog should still open and hide the fields
		// that have no value.
		ShadowMediaMetadataRetriever.addException(host.asset("Audio95846/evening_tone.ogg"), new IllegalArgumentException());

		host.contextItem(2, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Evening Tone", host.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A one-second 659 Hz sine tone.", host.text(info, R.id.description_text));
	}

	@Test
	public void setsRingtone() {
		// Setting a ringtone needs mounted external storage; the next test covers the unmounted
		// case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		host.contextItem(0, R.string.audio_context_menu_ringtone);

		// Success is judged by the system's default ringtone URI being set.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void ringtoneRefusedWithoutExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		host.contextItem(0, R.string.audio_context_menu_ringtone);

		// When storage is unmounted, a toast names the sound type that was refused, and no service
		// is started.
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sharesTheTrack() {
		host.contextItem(1, R.string.audio_context_menu_share);

		// The share intent is ACTION_SEND, with the row's title in its text.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Noon Tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutDialogShowsTheVersion() {
		// Menu items are clicked through the activity's shadow; the About dialog shows the version
		// string.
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
