package com.obnono.kisho.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Presents the list of tracks of the playlist and lets the user choose
 * and play them.
 */
public class Audio95849
	extends SherlockListActivity
	implements View.OnClickListener 
{
	private Audio95849PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateRefreshTask cacheRefreshTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle; 
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	TrackInfoTask infoLoadTask;
	volatile String lastBadUri;
	private boolean playlistExpandable;
	boolean restoringListPosition;
	private boolean retainingInstance;
	private Parcelable listState;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	private int listOffset;
	Playlist playlist;
	AudioCacheStore cacheStore;
	SeekBar seekBar;
	TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	String statusText;

	static boolean sAutoPlay = true;

	private static StyleFactory sStyleFactory = new StyleFactory();

	// The current theme ID
	int themeId = -1;

	private PlaybackType streamMode = PlaybackType.STREAM;

	// toast to use to annotate some events
	private Toast toast = null;

	AudioService audioService;

	AudioCacheService audioCacheService;

	boolean serviceBound = false;

	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	boolean currentTimeHidden = false;

	private final Handler uiHandler = new Handler();

	private Audio95849AudioServiceReceiver audioServiceReceiver;

	private Audio95849SetRingtoneReceiver setRingtoneReceiver;

	boolean playlistLoading;

	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = 
			new Audio95849AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = 
			new Audio95849CacheServiceConnection(this);

	LoadingIndicator timeBlinker = new LoadingIndicator(new Audio95849ProgressCallback(this));
	Runnable progressUpdater = new Audio95849ProgressUpdater(this);

	/**
	 * Format the track title (with artist, album, and year if known).
	 * 
	 * @param info the item to describe
	 * @return the formatted track title
	 */
	private String formatTrackTitle(AudioItem info)
	{
		// Builds the share text as "Title (Artist, Album, Year)". Missing parts are left out, e.g.
		// title "Song", artist "A", year "1999" gives "Song (A, 1999)". A null item gives an empty
		// title.
		String title = "";
		if (info != null)
		{
			title = info.getTitle();
			if (title != null && title.length() > 0)
			{
				String artist = info.getName();
				String album = info.getShow();
				String year = info.getSite();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}
				// The URL is appended only when the item has a title. Untitled items already use
				// the URL as their title.
				if (info.showsUri())
				{
					if (title.length() > 0)
						title += " ";
					title += info.getUri();
				}
			}
			else
			{
				// With no title the URL stands in. If both are empty, an empty string is passed to
				// listening_to.
				String path = info.getUri();
				if (path == null || path.length() <= 0)
					title = "";
				else
					title = info.getUri();
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Set the indicated track as the system sound of the desired type. Show a
	 * message to the user if this could not be done for any reason.
	 * 
	 * @param whichTrack the index of the track to set as the sound
	 * @param soundType the type of sound to set, one of TYPE_RINGTONE,
	 * TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setTrackAsSound(int whichTrack, int soundType)
	{
		// Make sure we have an SD card
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState()))
		{
			// check for a null playlist (e.g., while loading)
			if (playlist != null)
			{
				// get the selected track item
				AudioItem info = null;
				// The index is checked before getItem, so an out-of-range row ends in the "could
				// not get selected item" toast.
				if (playlist.isValidIndex(whichTrack))
				{
					info = playlist.getItem(whichTrack);
				}
				if (info != null)
				{
					// check for live stream (they can't be used as sounds)
					if (info.getType().isLiveStream())
					{
						// getTypeLabel throws for any type but ringtone, notification or alarm, so
						// callers must pass one of those three.
						Toast
								.makeText(
										this, 
										getString(
												R.string.unable_to_set_live_stream, 
												getTypeLabel(soundType)),
										Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasTelephony()
							&& soundType == android.media.RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtones can't be set on a device without
						// telephony
						Toast
								.makeText(
										this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						// The service gets the item, its folder and the sound type. Its result
						// comes back as a RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.obnono.kisho.app.SetRingtoneService.AUDIO_ITEM", info);
						intent.putExtra(
								"com.obnono.kisho.app.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.obnono.kisho.app.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					// We could not get the selected item
					Toast
							.makeText(
									this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// There is no current playlist; this is an error
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// There is no SD card; we cannot set ringtones,
			// notifications, or alarms
			Toast.makeText(
					this, 
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(soundType)),Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 * 
	 * @param maxAge the maximum age of a playlist file (in milliseconds)
	 */
	private void loadSavedPlaylist (long maxAge)
	{
		// The playlist manager tells this activity that it is done
		// using an Intent broadcast.
		Intent serviceIntent = new Intent(
				"com.obnono.kisho.app.Audio95849.PlaylistManager.action.LOAD",
				null, 
				this,
				Audio95849_PlaylistManager.class);
		// Both the load here and the save in savePlaylist use the same file name. A saved playlist
		// older than maxAge is not used; 0 rejects any saved file.
		serviceIntent.putExtra(
				"com.obnono.kisho.app.PlaylistManager.extra.FILENAME",
				"Audio95849_playlist.json");
		serviceIntent.putExtra(
				"com.obnono.kisho.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	/**
	 * Notify the GUI that the play list has been updated, and other tasks
	 * needed at that time.
	 * 
	 * @param listView the list view associated with the current activity
	 */
	void updateListAdapter (ListView listView)
	{
		if (listView != null)
		{
			// The adapter is created only once. Later calls hand the new playlist to the existing
			// adapter, which is assumed to be a PlaylistAdapter.
			if (this.getListAdapter() == null)
			{
				setListAdapter(
						new PlaylistAdapter(
								this, 
								playlist,
								R.layout.audio_list_row_audio95849));
			}
			else
			{
				PlaylistAdapter currentAdapter = (PlaylistAdapter)this.getListAdapter();
				if (currentAdapter != null)
					currentAdapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Restores the scroll position written by saveListPosition. With nothing saved, it
				// shows the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// If we were restoring the list position, when we finish,
			// we may need to start playing.
			if (restoringListPosition && playlist != null && audioService != null)
			{
				// Starts track 0 only if the service is stopped, or is active on another list
				// than this one. The flag is then cleared so this runs at most
				// once per restore.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (    audioService.isStopped()
						|| (    audioService.isActive()
								&& !samePlaylist))
				{
					// start playing from the beginning
					playTrack(0);
				}
				restoringListPosition = false;
			}
		}
	}

	/**
	 * Hand the playlist to the audio service, keeping the track it is
	 * currently on if the service plays a compatible list.
	 * 
	 * @param newPlaylist the playlist to give to the service
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// This compares with the playlist field, not the argument. The receivers pass that
				// same field.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// An incompatible service list is left untouched. It does not get the new
					// list, state or refresh.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is stale if it is -1 or points to another item than the
					// one playing. The current item is then looked up in the new list, first as an
					// item and then by URL.
					if (    index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
						{
							index = -1;
						}
					}
					// If no match was found (index -1), the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the player state whether or not the service list was the
				// same.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Apply the given track info to the track info fields.
	 * 
	 * @param currentTrack the current track info
	 * @param metadata the track info from the stream metadata
	 */
	void applyTrackInfo(AudioItem currentTrack, PlaybackTrack metadata)
	{
		// Only the shared empty() instance counts as "no metadata". The check is by identity, not
		// by content.
		if (metadata != null && metadata != PlaybackTrack.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			String title = metadata.getSongTitle();
			// Stream metadata is shown below the track title after one blank line.
			if (title.length() > 0)
				trackInfoTitle = currentTrack.getTitle() + 
					lineSeparator + 
					lineSeparator + 
					metadata.getSongTitle();
			else
				trackInfoTitle = currentTrack.getTitle();
			
			int status = metadata.getStreamStatus();
			// Any non-zero status is shown as online.
			String statusText = (status != 0
					                 ? getString(R.string.metadata_status_online)
					                 : getString(R.string.metadata_status_offline));
			String listeners = getString(
					R.string.metadata_current_listeners,
					metadata.getCurrentListeners(),
					metadata.getUniqueListeners());
			int peakListeners = metadata.getPeakListeners();
			String peakListenersStr = getString(R.string.metadata_peak_listeners, peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
			String bitrate = getString(R.string.metadata_bitrate, metadata.getBitrate());
			trackInfoShoutcast = statusText + lineSeparator + 
					listeners + lineSeparator + 
					peakListenersStr + lineSeparator + 
					maxListeners + lineSeparator + 
					bitrate;

		}
		else
		{
			trackInfoTitle = currentTrack.getTitle();
			trackInfoShoutcast = "";
		}
		// Album, artist and year are always cleared here, so onPrepareDialog hides those sections.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoDescription = currentTrack.getDescription();
	}

	/**
	 * Forget the running info task and show the given track info on the
	 * UI thread.
	 * 
	 * @param currentTrack the current track info
	 * @param metadata the track info from the stream metadata
	 */
	void postTrackInfo(AudioItem currentTrack, PlaybackTrack metadata)
	{
		// The task and item are cleared before posting, so a state save after this point does not
		// restart the load.
		infoLoadTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
			uiHandler.post(new PlaylistTrackLoadedRunnable(this, currentTrack, metadata));
	}

	///////////////////////////////////////////////////////////////
	// Android Lifecycle 
	///////////////////////////////////////////////////////////////
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Update the shuffle indicator for the given play mode.
	 * 
	 * @param playMode the current play mode
	 */
	private void updateShuffleIndicator (PlayMode playMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Any mode other than SHUFFLE shows the "off" icon.
			switch (playMode)
			{
				case SHUFFLE:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Set whether the playlist is SEQUENTIAL or SHUFFLE mode. This sets the
	 * corresponding modes for the playlist and the service, updates the
	 * indicator and stores the mode in the preferences.
	 * 
	 * @param newMode the new play mode (SEQUENTIAL or SHUFFLE)
	 * @param toastText the text to display when the user requests the new
	 * mode; set to null to supress the toast display
	 */
	private void setPlaylistMode (PlayMode newMode, String toastText)
	{
		// Make sure we have a playlist
		if (playlist != null)
		{
			playlist.setPlayMode(newMode);

			// Shuffle if needed
			if (newMode == PlayMode.SHUFFLE)
				playlist.shuffle();
		}

		// Also set the service mode
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayMode(newMode);
			if (newMode == PlayMode.SHUFFLE)
			{
				// Shuffle if needed and if not done for the UI
				if (    playlist == null 
						|| !servicePlaylist.hasSameTracks(playlist))
					servicePlaylist.shuffle();
			}
		}

		// Update the UI as needed
		updateShuffleIndicator(newMode);

		// Update our preferences
		SharedPreferences prefs = getSharedPreferences("com.obnono.kisho.app.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						"PLAYLIST_MODE", 
						newMode.name());
				// commit() writes synchronously, so the next getPlaylistMode already sees the new
				// mode.
				editor.commit();
			}
		}

		// Set the toast message if any
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Update the repeat indicator button.
	 * 
	 * @param repeatMode the new repeat mode
	 */
	private void updateRepeatIndicator (RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Set the repeat mode.
	 * 
	 * @param newMode the new repeat mode
	 * @param toastText the text to display when the user requests this mode
	 */
	private void setRepeatMode (RepeatMode newMode, String toastText)
	{
		// Repeat mode is set on both the service and the UI list, whichever exist, and then stored
		// under REPEAT_MODE for getRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);

		// Update our preferences
		SharedPreferences prefs = getSharedPreferences("com.obnono.kisho.app.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						"REPEAT_MODE", 
						newMode.name());
				editor.commit();
			}
		}

		// Set the toast message if any
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Update both mode indicators from the stored modes.
	 */
	void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Change the visibilities of the play/pause buttons as per the given
	 * running state.
	 * 
	 * @param running true if audio is playing, false otherwise
	 */
	void updatePlayPauseButtons (boolean running)
	{
		// Pause is shown only while running and the service plays this activity's list. Otherwise
		// play is shown. Exactly one of the two is visible.
		boolean hasTrack = running && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (hasTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (hasTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Determine whether the given cached file exists.
	 * 
	 * @param url the URL of the item
	 * @return true if the cache service knows a file for the item and it exists
	 */
	boolean isCachedFile (String url)
	{
		// False without a bound cache service or with an empty URL. Otherwise it checks the path
		// the cache service reports for the URL.
		return (    audioCacheService != null
					&& url != null
					&& url.length() > 0
					&& new File(audioCacheService.getFilePath(url)).exists());
	}

	/**
	 * Determine whether the given source differs from the last one that
	 * gave bad data.
	 * 
	 * @param url the source to check
	 * @return true if the source is not the last bad one
	 */
	boolean isDifferentFromLast (String url)
	{
		// A null source never counts as different, so a null URL never starts a metadata load.
		return (    url != null 
					&& !url.equals(lastBadUri));
	}

	/**
	 * Tell the AudioService to play the given track.
	 * 
	 * @param position the index of the track to play
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			// The position is used both as the playlist index and the adapter index. Callers add
			// listOffset before calling.
			playlist.setCurrentIndex(position);
		}
		
		// getListAdapter() must already be set. A null adapter throws here.
		AudioItem selectedTrack = (AudioItem)getListAdapter().getItem(position);

		if (    selectedTrack != null
				&&    audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-play is turned off; the explicit play intent below starts the track.
			audioService.setAutoPlay(false);

			// Create an intent to play the track
			Intent intent = new Intent(
				audioService.getPlayAction(), null, 
				this,
				audioService.getClass());

			// Set the index of the track they selected
			intent.putExtra(
				"com.obnono.kisho.app.extra.TRACK_INDEX", 
				position);

			startService(intent);

			// Set the label view to null in order to force it to be
			// looked up again.
			trackTitleView = null;

			// serviceBindRequested keeps onStart from binding a second time before the connection
			// reports back.
			if (!serviceBound)
			{
				// Bind to the service
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Service is already bound, so just update our UI
				updateSeekBar();
			}
		}
	}

	/**
	 * Show the given text in the activity's toast.
	 * 
	 * @param text the text to show
	 */
	private void showToast (String text)
	{
		if (text != null && text.length() > 0)
		{
			// A single Toast is reused, so quick toggles replace the text instead of queuing
			// messages.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Set the total time field.
	 * 
	 * @param totalTime the formatted total time
	 */
	private void setTotalTime (String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Get a label for the given type of ringtone.
	 * 
	 * @param soundType the type of ringtone (from RingtoneManager)
	 * @return a text label for the given type of ringtone
	 * 
	 * @exception IllegalArgumentException raised for any other
	 * value of soundType.
	 */
	private String getTypeLabel(int soundType)
	{
		String typeLabel;

		// Only the three RingtoneManager types are accepted; anything else throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case android.media.RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeLabel;
	}

	/**
	 * Set the current time field.
	 * 
	 * @param currentTime the formatted current time
	 */
	final void setCurrentTime (String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	final void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.obnono.kisho.app.Audio95849.PlaylistManager.action.EXPAND",
				null, 
				getApplicationContext (),
				Audio95849_PlaylistManager.class);
		// The local playlist only carries the name and modes. The tracks go to the manager as
		// resource IDs. The field is replaced later by the PLAYLIST_EXPANDED receiver.
		Playlist playlist = 
				new PlaylistExpander(this)
						.setName("Audio95849/playlist_531252_550641_95849")
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlayMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setActivityName(getClass().getName())
						.build();
		if (playlist != null)
		{
			// The manager reads the playlist from this static holder, so it must be set before
			// startService.
			Audio95849_PlaylistManager.setCurrentPlaylist(playlist);
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95849_track_files);
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95849_track_titles);
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95849_track_descriptions);
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95849_track_types);
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", "Audio95849_playlist.json");
			serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
	
			// The spinner is hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// If no playlist could be built, the list is redrawn with the existing playlist.
			updateListAdapter(getListView());
		}
	}

	/**
	 * Set the track title field.
	 * 
	 * @param title the new title to display
	 */
	final void setTrackTitle (String title)
	{
		// statusText is written to the saved state and restored in onCreate.
		statusText = title;	// save it in case we need to restore it
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Get the current repeat mode.
	 * 
	 * @return the current repeat mode.
	 */
	final RepeatMode getRepeatMode ()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.obnono.kisho.app.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf never returns null, so the fallbacks below only run when no preferences
			// object is returned. A stored name that is not a RepeatMode constant throws
			// IllegalArgumentException.
			repeatMode = RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE", 
							RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else 
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Get the current playlist mode from the preferences.
	 * 
	 * @return the current playlist mode
	 */
	final PlayMode getPlaylistMode()
	{
		PlayMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.obnono.kisho.app.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// Same rules as getRepeatMode: the stored name wins, unknown names throw, and
			// SEQUENTIAL is the default.
			playlistMode = PlayMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE", 
							PlayMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.getPlayMode();
			else if (audioService != null)
				playlistMode = audioService.getPlayMode();
			else 
				playlistMode = PlayMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Save the user's current ListView position and the playlist state.
	 */
	private void saveListPosition()
	{
		// Stores the first visible row and its pixel offset. For example, row 12 scrolled 30 px up
		// is saved as listIndex 12, listTop -30. updateListAdapter restores it with
		// setSelectionFromTop.
		final int listIndex = getListView().getFirstVisiblePosition();
		final View tempView = getListView().getChildAt(0);
		// With no child views (empty list) the offset is 0.
		final int listTop = (tempView == null ? 0 : tempView.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Determine whether we are playing this activity's playlist.
	 * 
	 * @return true if the service is playing this activity's playlist, 
	 * false if not
	 */
	final boolean isPlayingPlaylist()
	{
		boolean result = false;
		if (    audioService != null
				&& playlist != null)
		{
			// isSamePlaylist is the test used everywhere in this class for "the service plays our
			// list".
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Determine whether this device has telephony.
	 * 
	 * @return true if this device has telephony, false if the
	 * user cannot make phone calls on this device.
	 */
	private boolean hasTelephony()
	{ 
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone entry stays
		// available.
		return (   tm == null 
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Build an intent that will allow the user to share their
	 * current track with other activities.
	 * 
	 * @return the share intent
	 */
	private Intent buildShareIntent()
	{
		String messageText = "";
		// Share text is chosen in this order: the service's current track (unless it is the
		// no_track placeholder) plus its URL when the item has a suffix; then the playlist's
		// current item; then the app name.
		if (audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				messageText = getString(R.string.listening_to, title);
			AudioItem info = audioService.getCurrentItem();
			if (info != null && info.showsUri())
			{
				if (messageText.length() > 0)
					messageText += " ";
				messageText += info.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			messageText = formatTrackTitle(playlist.getCurrentItem());
		}
		if (messageText.length() == 0)
			messageText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

		return shareIntent;
	}

	/**
	 * Update the refresh action bar item to show a busy indicator.
	 */
	private void showRefreshProgress ()
	{
		// Before onCreateOptionsMenu has run there is no menu item. The request is remembered and
		// applied there.
		if(refreshMenuItem != null)
		{
			// Set the action view to the progress animation view:
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu is not prepared yet, so set the indicator for later
			startProgressWhenReady = true;
		}
	}

	/**
	 * Update the refresh action bar item to take away the busy indicator.
	 */
	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Forget any pending action-bar actions
		startProgressWhenReady = false;
	}

	/**
	 * Stops the current time blinking and shows it.
	 */
	void stopTimeBlinking()
	{
		// Does nothing until currentTimeView has been looked up, e.g. by setCurrentTime or
		// resetSeekBar.
		if (    timeBlinker != null
				&& currentTimeView != null)
		{
			timeBlinker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the current time blinking.
	 */
	void startTimeBlinking()
	{
		if (timeBlinker != null)
			timeBlinker.startBlinking();
	}

	/**
	 * Reset the SeekBar and the current time to the start.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Initialize the SeekBar associated with the player interface.
	 */
	final void updateSeekBar()
	{
		// The bar is looked up again on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (    audioService != null
					&& isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				// Set the seek bar properties if there is a current track
				if (audioService.isPrepared())
				{
					// The max is the duration, so position and duration must share units. A
					// duration of -1 (unknown) is shown as 0:00 below.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Check the current track position and set the seek bar and display accordingly
					int pos = audioService.getPosition();
					// A position of -1 means unknown and is shown as the start.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Set the duration display if we know it
					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormatter.formatTime(dur));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The updater is posted once, 1 s ahead, and only while playing.
					if (audioService.isPlaying())
					{
						// Update the status on a periodic basis
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// There is no current track, so show an empty SeekBar
					seekBar.setProgress(0);
				}

				// The listener is set again on every call, replacing the one set before.
				seekBar.setOnSeekBarChangeListener(
						new Audio95849SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// disable the seekbar completely
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist()
	{
		// Save the playlist to storage; the playlist manager tells this
		// activity that it is done using an Intent broadcast.
		Intent serviceIntent = new Intent(
				"com.obnono.kisho.app.Audio95849.PlaylistManager.action.SAVE",
				null, 
				this,
				Audio95849_PlaylistManager.class);
		serviceIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", "Audio95849_playlist.json");
		// The manager takes the playlist from this static holder, so it must be set before
		// startService.
		Audio95849_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	public void onBackPressed() 
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handle a click for one of the window buttons.
	 * 
	 * @param view the button that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				// Start or resume playback when user clicks play
				if (audioService != null)
				{
					// The service is given this activity's list before play, so play always refers
					// to the list shown.
					audioService.setPlaylist(playlist);
					audioService.refresh();

					// Build an intent to request that the service start playing the items
					Intent serviceIntent = new Intent(			
							audioService.getPlayAction(), 
							null, 
							this,
							audioService.getClass());
					// With no playlist, index 0 is requested.
					serviceIntent.putExtra(
							"com.obnono.kisho.app.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(
						"com.obnono.kisho.app.extra.PLAYER_TYPE", 
						0);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getPauseAction(), 
						null, 
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(
						audioService.getPreviousAction(), 
						null, 
						this,
						audioService.getClass());
					startService(intent);
				}
				else 
				{
					// When the service plays another list, prev/next only move this list's cursor
					// and redraw the rows.
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// We do not have a playlist to move in
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(
						audioService.getNextAction(), 
						null, 
						this,
						audioService.getClass());
					startService(intent);
				}
				else 
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// We do not have a playlist to advance
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getPlaylistMode() == PlayMode.SEQUENTIAL)
				{
					setPlaylistMode(
							PlayMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(
							PlayMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (android.view.MenuItem item)
	{
		boolean handled = false;

		if (item.getItemId() != -1)
		{
			// onCreateContextMenu uses the visible row position as the item ID. listOffset turns
			// it back into a playlist index. The group ID selects the action.
			int position = listOffset + item.getItemId();
			switch (item.getGroupId())
			{
				case 6: // Show the track info
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(position);
						if (info != null)
						{
							trackInfoItem = info;
							// Dialog 3 is the progress dialog. Its onPrepareDialog starts loading
							// info for trackInfoItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
				// The enabled flags are checked again here as well as when the menu is built.
				case 1: // Set as ringtone
					if (ringtoneMenuEnabled)
						setTrackAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
					handled = true;
					break;
				case 2: // Set as notification sound
					if (notificationMenuEnabled)
						setTrackAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
					handled = true;
					break;
				case 3: // Set as alarm sound
					if (alarmMenuEnabled)
						setTrackAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
					handled = true;
					break;
				case 4: // Share track info
					if (shareMenuEnabled)
					{
						Intent share = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null)
							{
								String messageText = formatTrackTitle(shareItem);
								if (messageText.length() == 0)
									messageText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								// We could not get the selected item
								Toast
										.makeText(
												this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// There is no current playlist; this is an error
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (share != null)
						{
							startActivity(share);
						}
					}
					handled = true;
					break;
				case 11: // Download this item into cache and play it
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(position);
						if (    info != null
								&& info.isCacheable()
								&& !info.getType().isLiveStream())
						{
							// A bound cache service is called directly. Otherwise the download is
							// started as a service intent with the same URL and auto-play flag.
							if (audioCacheService != null)
							{
								boolean overwrite = false;
								boolean autoplay = true;
								audioCacheService.downloadAudio(
										info.getUri(), 
										overwrite, 
										autoplay);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.obnono.kisho.app.AudioCache.action.DOWNLOAD",
										null, 
										this.getApplicationContext (),
										AudioCacheService.class);
								cacheIntent.putExtra("com.obnono.kisho.app.extra.FROM_URI", info.getUri());
								cacheIntent.putExtra("com.obnono.kisho.app.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 12: // Download this item into cache without playing
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(position);
						if (    info != null
								&& info.isCacheable()
								&& !info.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								boolean overwrite = false;
								boolean autoplay = false;
								audioCacheService.downloadAudio(
										info.getUri(), 
										overwrite, 
										autoplay);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.obnono.kisho.app.AudioCache.action.DOWNLOAD",
										null, 
										this.getApplicationContext (),
										AudioCacheService.class);
								cacheIntent.putExtra("com.obnono.kisho.app.extra.FROM_URI", info.getUri());
								cacheIntent.putExtra("com.obnono.kisho.app.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 13: // Cancel downloading into cache
					if (    playlist != null
							&& audioCacheService != null)
					{
						AudioItem info = playlist.getItem(position);
						if (info != null)
						{
							audioCacheService.cancelDownload(info.getUri());
						}
					}
					handled = true;
					break;
				case 14: // Play this item
					playTrack(position);
					handled = true;
					break;
				case 15: // Resume playing
					playTrack(position);
					handled = true;
					break;
				case 16: // Pause play
					// Pause and stop act only when the chosen row is the service's current track
					// in a compatible list.
					if (    audioService != null
							&& playlist != null
							&& (    playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), 
								null, 
								this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				case 17: // Stop play
					if (    audioService != null
							&& playlist != null
							&& (    playlist.isSamePlaylist(audioService.getPlaylist())
								   && playlist.isCurrentIndex(position)))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), 
								null, 
								this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				case 18: // Reset progress
					if (audioService != null && playlist != null)
					{
						boolean doUpdate = false;
						// On the current track, playback is also sought to 0. On other rows only
						// the cached progress is reset, and only if the cache service is bound.
						if (    playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							doUpdate = true;
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.setPosition(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getEntry(position), 0);
						}
						else if (audioCacheService != null)
						{
							doUpdate = true;
							audioCacheService.setProgress(playlist.getEntry(position), 0);
						}
						if (doUpdate)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				case 19: // Delete this item from cache
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(position);
						if (info != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteAudio(info.getUri());
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.obnono.kisho.app.AudioCache.action.DELETE",
										null, 
										this.getApplicationContext (),
										AudioCacheService.class);
								cacheIntent.putExtra("com.obnono.kisho.app.extra.FROM_URI", info.getUri());
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					// Unknown groups go to the superclass, which returns its own result.
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			// Items with ID -1 are not row items, so the superclass handles them.
			handled = super.onContextItemSelected(item);
		}		
		return handled;
	}

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// The controls are inflated into the stub. NO_ID keeps the ids of the inflated layout
			// instead of replacing its root id.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
			else
			{
				final TextView trackTitle = (TextView)musicControls.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// If the color cannot be parsed, the title keeps its layout color.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) 
					{
						// nothing to do here
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null)
			indicatorShuffleBox.setOnClickListener(this);
		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null)
			indicatorRepeatBox.setOnClickListener(this);


		// Get the current theme ID if we don't know it already
		if (themeId == -1)
		{
			themeId = ActivityHelper.getThemeIndex(this);
		}

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityHelper.setupActionBar(
					actionBar, 
					false,
					sStyleFactory.getStyle(this, "classic"));
			ActivityHelper.applyActionBarTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(
				R.id.background_image);
		if(backgroundImage != null)
		{
			ImageLoader.loadImage(
					this.backgroundImage, 
					this.getResources(), 
					R.drawable.audio95849_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			// ARGB color with alpha 0x7F (about half opacity) over the background image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean isGettingInfo = false;
		if (savedInstanceState != null)
		{
			// Fetch the previous state of the info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState; "LastBad7Html"
			// is spelled the same in both.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			// Fetch the item whose info was being loaded
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingInfo = (trackInfoItem != null);

			// Get the track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Fetch the previous state for refresh progress				
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		restoringListPosition = false;
		// When the manager is idle, expandable tracks come from the saved or expanded playlist.
		// Otherwise the list is built directly from the track arrays.
		if (!Audio95849_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio95849_track_types, R.array.Audio95849_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist; while the track info is shown
				// or loaded, any saved playlist is too old.
				long allowedAge = (showingTrackInfo || isGettingInfo
						? 0L
						: 24L * 60L * 60L * 1000L);					// Allow 24 hours
				loadSavedPlaylist(allowedAge);
			}
			else
			{
				// The tracks need no expanding, so build the playlist
				// right away.
				playlist =
						new PlaylistExpander(this)
								.setName("Audio95849/playlist_531252_550641_95849")
								.setTracks(
										this,
										R.array.Audio95849_track_files,
										R.array.Audio95849_track_titles,
										R.array.Audio95849_track_descriptions,
										R.array.Audio95849_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlayMode(getPlaylistMode())
								.setRepeatMode(getRepeatMode())
								.setActivityName(getClass().getName())
								.build();
				updateListAdapter(listView);
			}
		}
		else
		{
			// While the manager is busy, the expandable flags are only computed on first creation.
			// A re-created activity keeps the values restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio95849_track_types, R.array.Audio95849_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expand shows the refresh spinner; a running load does not.
			if (Audio95849_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Configure the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.initLayout(
				this, (LinearLayout)findViewById(R.id.contentLayout));
		StartupHelper.init(this);

		Display theDisplay = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (theDisplay != null)
			displayRotation = theDisplay.getRotation();
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInf)
	{
		super.onCreateContextMenu(menu, view, menuInf);
		AdapterView.AdapterContextMenuInfo rowInfo = (AdapterView.AdapterContextMenuInfo)menuInf;
		// The item ID is the visible row position. onContextItemSelected adds listOffset again.
		int position = rowInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem info = playlist.getItem(position);
			if (info != null)
			{
				menu.setHeaderTitle(info.getTitle());
				menu.add(6, rowInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Group IDs 6, 1, 2, 3 and 4 must match the cases in onContextItemSelected. Ringtone
			// is only offered on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, rowInfo.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, rowInfo.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, rowInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, rowInfo.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog IDs: 0 is about, 2 is track info, 3 is loading track info. showDialog and
			// onPrepareDialog use the same numbers.
			case 0:	// About dialog
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case 2:	// Track info dialog
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new LoadDismissClickListener(this))
						.setOnCancelListener(new LoadCancelListener(this))
						.create();
				break;
			case 3:	// Progress while getting the track info
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new LoadTaskCancelListener(this));
			}
			break;
			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		// Inflate our special menu items
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the Share Action item if enabled
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					// Give the provider the history filename and the intent
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, from the track known at
					// that time.
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			// remove the item from the menu (including from the overflow list) 
			menu.removeItem(R.id.share);
		}

		// Inflate the common menu items
		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is only kept when a refresh action is needed. A spinner requested
		// earlier is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (infoLoadTask != null)
		{
			// Cancels a running info load so it does not post to a destroyed activity.
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			// Drops the background drawables so the image is not held after destroy.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Use offset to translate position
		int playlistPos = listOffset + position;

		// Play the selected track.
		if (playlistPos >= 0)
			playTrack(playlistPos);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean acted = false;
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
			saveListPosition();
			expandPlaylist(); 
			acted = true;
		}
		else if (id == R.id.share)
		{
			startActivity(buildShareIntent());
			acted = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(), 
					null, 
					this,
					audioService.getClass());
				startService(intent);
			}
			acted = true;
		}
		else if (id == R.id.shuffle_mode_on)	// Set shuffle mode on.
		{
			// The shuffle items leave acted false, so the item is still passed to ActivityHelper
			// and the superclass.
			setPlaylistMode(PlayMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)	// Set shuffle mode off.
		{
			setPlaylistMode(PlayMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)	// Set repeat mode off.
		{
			// The repeat items only apply when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				acted = true;
			}
		}
		else if (id == R.id.repeat_mode_single)	// Set repeat one track.
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				acted = true;
			}
		}
		else if (id == R.id.repeat_mode_all)	// Set repeat all tracks.
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				acted = true;
			}
		}
		else if (id == R.id.goto_current_track)	// Go to current track
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			acted = true;
		}
		return (   acted 
				|| ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saved on every pause so updateListAdapter can restore the position after the list is
		// rebuilt.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 3)
		{
			if (trackInfoItem != null)
			{
				AudioItem info = trackInfoItem;
				if (info.getType().isLiveStream())
				{
					// A live stream whose URL was the last one to give bad data is shown without
					// metadata, with no new load.
					if (isDifferentFromLast(info.getUri()))
					{
						PlaybackCallback listener = 
								new Audio95849PlaybackCallback(this, info);

						// Run the task to get the stream metadata
						MetadataTask newTask = new MetadataTask(listener);
						infoLoadTask = newTask;
						newTask.execute(info.getUri());
					}
					else
					{
						// Show the info without stream metadata
						postTrackInfo(info, PlaybackTrack.empty());
					}
				}
				else
				{
					StreamInfoCallback listener = 
							new StreamInfoCallback(this, info);
					if (info.isAsset())
					{
						AssetInfoTask newTask = new AssetInfoTask(listener);
						infoLoadTask = newTask;
						try
						{
							String assetPath = info.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when one is set,
							// e.g. "music" + "/" + "a.mp3".
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							newTask.execute(
									getAssets().openFd(
											assetPath));
						}
						catch (IOException e)
						{
							// On an open failure the task and item are cleared before the error is
							// posted, so a state save does not retry it.
							e.printStackTrace();
							infoLoadTask = null;
							trackInfoItem = null;
							if (uiHandler != null)
								uiHandler.post(new TrackInfoReadyRunnable(this, info));
						}
					}
					else
					{
						StreamInfoTask newTask = new StreamInfoTask(listener);
						infoLoadTask = newTask;
						// Get the track information
						newTask.execute(info.getUri());
					}
				}
			}
			else
			{
				if (uiHandler != null)
					uiHandler.post(new TrackInfoErrorToastRunnable(this)); 
			}
		}
		else if (id == 2)
		{
			// Each section below is shown only when its text is non-empty, and hidden (GONE)
			// otherwise.
			if (    showingTrackInfo
					&& trackInfoView != null)
			{					
				// Set the title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = "";
					if (    trackInfoTitle != null
							&& trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
						titleText.setText(title);
					}
					else
					{
						title = getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
				}

				// Set the artist
				View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (    trackInfoArtist != null
						&& trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Set the album
				View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (    trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Set the year
				View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (    trackInfoYear != null
						&& trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Set the Shoutcast metadata
				View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (    trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Set the description
				View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (    trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll once the text is displayed
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							ScrollToPositionRunnable scroller = new ScrollToPositionRunnable(this, scrollView);
							// Posted so the scroll to trackInfoScrollY runs after the text is laid
							// out.
							scrollView.post(scroller);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Use a radio button to select the current shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu mode = item.getSubMenu();
			if (mode != null)
			{
				// Anything other than SEQUENTIAL checks the "shuffle on" item.
				item = mode.findItem(getPlaylistMode() == PlayMode.SEQUENTIAL 
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Also need radio button to select the current repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu rpt = item.getSubMenu();
			if (rpt != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;

				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				item = rpt.findItem(repeatId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			// EXPANDED triggers a fresh expand. SAVED reloads the file if it is at most 24 h
			// (86,400,000 ms) old.
			PlaylistStatus status = Audio95849_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it is not older than 24 hours
				loadSavedPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume, after the adapter has been set.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Cleared again in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState(); 
		outState.putParcelable("listState", listState);

		// Save any dialog we're working with
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUri); 
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (    showingTrackInfo
				&& trackInfoView != null)
		{
			View scrollView = 
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{	
				// Scroll is saved only while the info dialog is showing. Otherwise the earlier
				// value is kept and written below.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		// Apply the theme to the Action Bar
		final ActionBar actionBar = getSupportActionBar();
		ActivityHelper.updateActionBar(actionBar, themeId);
		
		// Get the audio type preference
		streamMode = PodcastPreferences.getPlaybackType(this);

		// Binds only once. serviceBindRequested covers the time until the connection reports back.
		if (    !serviceBound
				&& !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Bind to the AudioService object
			Intent audioServiceStartIntent = new Intent(
					"com.obnono.kisho.app.audio.action.START",
					null, 
					this,
					AudioService.class);
			audioServiceStartIntent.putExtra(
					"com.obnono.kisho.app.extra.PLAYER_TYPE", 
					0);
			bindService(
				audioServiceStartIntent, 
				audioServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Audio service receiver
			IntentFilter audioServiceFilter = 
					new IntentFilter("com.obnono.kisho.app.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.obnono.kisho.app.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.obnono.kisho.app.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.obnono.kisho.app.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio95849AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			// Set ringtone service receiver
			IntentFilter setRingtoneFilter = 
					new IntentFilter("com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction(
					"com.obnono.kisho.app.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio95849SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Playlist manager receiver
			IntentFilter plManagerFilter = 
					new IntentFilter("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_LOADED");

			plManagerFilter.addAction("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plManagerFilter.addAction("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plManagerFilter.addAction("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plManagerFilter.addAction("com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.ERROR");
			plManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio95849PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, plManagerFilter);
		}

		// Runs last so the bar reflects the service once it is bound.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is not saved while the manager is still saving or expanding.
			if (!Audio95849_PlaylistManager.isSavingOrExpanding(this))
			{
				// Save the playlist to storage
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds a pending binding too, and clears both flags so onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}
}
