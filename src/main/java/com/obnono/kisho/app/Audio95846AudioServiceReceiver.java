/*
 * Turns playback broadcasts from the audio service into updates on the Audio95846 screen: title,
 * play and pause buttons, seek bar and time blinking. Every broadcast is dropped unless the
 * activity's isPlayingPlaylist reports that the service holds the same playlist, so events from
 * another playlist don't touch this screen. The activity's onStart creates and registers it and
 * onStop unregisters it; it reads and writes the activity's package-visible fields directly.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio95846AudioServiceReceiver extends BroadcastReceiver {
	final Audio95846 activity;

	public Audio95846AudioServiceReceiver(Audio95846 audio95846) {
		super();
		activity = audio95846;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		// Broadcasts for any other playlist stop here.
		if (activity.isPlayingPlaylist()) {
			if ("com.obnono.kisho.app.broadcast.STATE_CHANGED".equals(action)) {
				
				// The STATE extra must be a PlayerState constant name: a missing extra makes
				// valueOf throw NullPointerException, and an unknown name throws
				// IllegalArgumentException.
				PlayerState newState = PlayerState.valueOf(intent.getStringExtra("com.obnono.kisho.app.extra.STATE"));
				switch (newState) {
				// Preparing shows the new title, the pause button and a steady time at zero.
				case Preparing:
					if (activity.audioService != null) {
	            		activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
            		activity.updatePlayButtons(true);
            		activity.stopTimeBlinking();
	            	if (activity.seekBar != null) {
		            	activity.seekBar.setProgress(0);
		            }
            		activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					activity.resetSeekBar();
            		activity.updatePlayButtons(false);
            		activity.stopTimeBlinking();
	            	// A stopped player blanks the title unless it already shows the no-track text.
	            	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
	            		activity.setTrackTitle("");
	            	}
					break;

				case Playing:
					activity.updateSeekBar();
            		activity.updatePlayButtons(true);
            		activity.stopTimeBlinking();
					break;

				case Paused:
            		activity.updatePlayButtons(false);
            		activity.startTimeBlinking();
					break;

				default:
					break;
				}
				
				// Rows are redrawn after every state change so the list matches the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obnono.kisho.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
		            // A missing SEEK_POSITION extra moves the bar to 0.
		            int position = intent.getIntExtra("com.obnono.kisho.app.extra.SEEK_POSITION", 0);
        			activity.seekBar.setProgress(position);
            		activity.setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obnono.kisho.app.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Otherwise, while the service is stopped,
				// the text is kept only if the title is unset or shows no-track, and any other
				// title is blanked. Example: stopped, title "Tune", new text "Next" gives a title
				// of "".
				if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
				}
				else {
					if (activity.audioService != null) {
						if (activity.audioService.getState() == PlayerState.Stopped) {
			            	if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
			            	}
			            	else {
			            		text = "";
			            	}
						}
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.obnono.kisho.app.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.obnono.kisho.app.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra("com.obnono.kisho.app.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
