/*
 * Mirrors AudioService broadcasts into Audio95848's controls, but only while isServicePlaying
 * holds, that is while the service holds the activity's playlist; broadcasts for any other
 * playlist are ignored. State changes reset or refresh the seek bar, swap the play and pause
 * buttons, drive the blinking indicator and redraw the list rows. Position, now-playing text and
 * error broadcasts update the seek bar, time and title directly.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio95848AudioServiceReceiver extends BroadcastReceiver {

	final Audio95848 activity;

	public Audio95848AudioServiceReceiver(Audio95848 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isServicePlaying()) {
			if ("com.obnono.kisho.app.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obnono.kisho.app.extra.STATE");
				// The STATE extra must hold a PlayerState name, since valueOf rejects anything
				// else.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
					case Stopped:
						// Reset the seek bar to the start.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");

						activity.updatePlayPauseButtons(false);
						// The blinking stops only once currentTimeView has been looked up, and the
						// view is then forced visible.
						if (activity.loadingIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.loadingIndicator.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked unless it already shows the no_track text, so that
						// placeholder survives a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Preparing:
						// Try to display a track title
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						if (activity.loadingIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.loadingIndicator.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Paused:
						// Paused is the only state that starts the indicator; Playing restarts the
						// progress updates through updateSeekBar.
						activity.updatePlayPauseButtons(false);
						if (activity.loadingIndicator != null) {
							activity.loadingIndicator.startBlinking();
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.loadingIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.loadingIndicator.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, whichever state arrived.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.obnono.kisho.app.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until the seek bar has been looked up; the position
				// is set against the seek bar's maximum, which updateSeekBar takes from the
				// service duration.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.obnono.kisho.app.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obnono.kisho.app.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text arriving after a stop is
				// blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					// Clear the text once the user has stopped playback.
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if (!"com.obnono.kisho.app.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obnono.kisho.app.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR; TRACK_CHANGED, though registered for, gets no handling.
				// A null message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.obnono.kisho.app.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
