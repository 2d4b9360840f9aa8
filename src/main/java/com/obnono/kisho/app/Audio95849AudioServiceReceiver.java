package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver that listens for state change messages
 * from the Audio Service.
 */
public class Audio95849AudioServiceReceiver extends BroadcastReceiver
{
	final Audio95849 activity;

	public Audio95849AudioServiceReceiver (Audio95849 activity)
	{
		super ();
		this.activity = activity;
	}

	/**
	 * Respond to messages from the Audio Service.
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

		// Every broadcast is ignored unless the service plays this activity's list.
		if (!activity.isPlayingPlaylist())
	    {
	    	// The service is not playing this activity's playlist
	    }
		else if ("com.obnono.kisho.app.broadcast.STATE_CHANGED".equals(action))
		{
			String state = serviceIntent.getStringExtra("com.obnono.kisho.app.extra.STATE");
			// valueOf throws for a missing or unknown state name.
			switch (PlayerState.valueOf(state))
			{
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(
								activity.audioService.getNowPlayingText());

					// Play button is invisible; pause 
					// button is visible
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					if (activity.seekBar != null) 
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
				{
					activity.resetSeekBar();
					// Play button is shown; pause button is hidden
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlinking();
					if (    activity.statusText != null
							&& !activity.statusText.equals(
									activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
				}
				break;
				case Playing:
				{
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
				}
				break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;
				default:
					break;
			}
			// Rows are redrawn after every state change so per-row play state stays current.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.obnono.kisho.app.broadcast.POSITION_CHANGED".equals(action))
		{
			// Update the seek bar and the current time
			if (activity.seekBar != null)
			{
				// A missing position extra counts as 0.
				int pos = serviceIntent.getIntExtra(
					"com.obnono.kisho.app.extra.SEEK_POSITION", 
					0);
				activity.seekBar.setProgress(pos);
				activity.setCurrentTime(TimeFormatter.formatTime(pos));
			}
		}
		else if ("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			{
				// Update the current string in the track title field.
				String trackTitle = 
					serviceIntent.getStringExtra(
						"com.obnono.kisho.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. When the service is stopped and a
				// real title is shown, the title is cleared instead.
				if (    trackTitle == null
						|| trackTitle.length() == 0)
					trackTitle = activity.getString(R.string.no_track);
				else if (    activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(
								activity.getString(R.string.no_track)))
				{
					// The service is stopped, so clear the title
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
			}
		}
		else if ("com.obnono.kisho.app.broadcast.TRACK_CHANGED".equals(action))
		{
            // Nothing to do
		}
		else if ("com.obnono.kisho.app.broadcast.ERROR".equals(action))
		{
			String errorMessage = 
					serviceIntent.getStringExtra(
							"com.obnono.kisho.app.extra.ERROR_MESSAGE");
			if (errorMessage != null)
			{
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
