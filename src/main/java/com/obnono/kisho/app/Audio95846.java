/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * per-track actions for ringtones, sharing, caching and a track-info dialog. An expandable
 * playlist goes through Audio95846_PlaylistManager: load, expand and save requests go out as
 * service intents, and the results come back as broadcasts that Audio95846PlaylistManagerReceiver
 * writes into the playlist field. Any other playlist is built directly from resource arrays.
 * onStart binds the service and registers three receivers, and onStop undoes both. Shuffle and
 * repeat modes live in shared preferences and are copied to both the local and the service
 * playlist.
 */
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
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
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
 * The activity is its own click listener for the play, pause, prev, next, shuffle and repeat
 * controls wired in onCreate, and onClick branches on the view id.
 */
public class Audio95846 extends SherlockListActivity implements View.OnClickListener {

    
	/**
	 * Cancelled with interruption allowed and then cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset, so it is null until that dialog
	 * has been created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. It is saved under "TrackInfoScrollY" and
	 * restored in onCreate with 0 as the default.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text for the track-info dialog. setTrackInfo fills them, the
	 * instance-state bundle carries them across recreation, and onPrepareDialog hides any section
	 * whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the progress dialog (id 3) is fetching. It is set by the track-info context
	 * action and saved as "GettingTrackInfo". postTrackInfo, a failed asset open and onDestroy
	 * clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task for pendingItem. onDestroy cancels it, while postTrackInfo and a
	 * failed asset open only drop the reference.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last URI whose live-stream metadata was bad. differsFromLastBadUri compares against it, and
	 * it is saved and restored under the "LastBad7Html" key. It is volatile, so a write on one
	 * thread is seen by reads on other threads.
	 */
	volatile String lastBadUri;
	/**
	 * Whether the playlist is built through Audio95846_PlaylistManager. It decides whether
	 * onRestart reloads or re-expands the playlist and whether onStop saves it to JSON.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. When true, the next refreshListView compares the playlist with the
	 * service's and may start track 0.
	 */
	boolean needsSync;
	private boolean retainingConfig;
	/**
	 * List scroll state taken from the restored bundle. onResume applies it once and clears it, so
	 * later resumes don't jump back.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item, kept only when refreshNeeded. It is null before the menu is built or
	 * when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before refreshItem existed. onCreateOptionsMenu
	 * replays the request, and the flag survives recreation through the bundle.
	 */
	private boolean progressPending;
	/**
	 * True for an expandable playlist; onCreateOptionsMenu keeps the refresh item only then.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog should be shown. After restoring from the bundle it gates
	 * onPrepareDialog for dialog 2 and makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to each list position to get the playlist index used by the click and context-menu
	 * handlers.
	 */
	private int listOffset;
    /**
     * Playlist shown in the list. It is null until onCreate builds it or the manager receiver
     * delivers it, so most users check it first.
     */
    Playlist				playlist;
	AudioCacheStore         cacheStore;
	/**
	 * seekBar is looked up again on every updateSeekBar call and cleared in onStop; the other
	 * views are looked up on first use and then cached.
	 */
	SeekBar                 seekBar;
	TextView                currentTimeView;
    private TextView        totalTimeView;
    private TextView        trackTitleView;
    private ImageView       backgroundImage;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved under "StatusText" and compared with the no-track string by the service receiver.
     */
    String            		statusText;
	static boolean firstRun = true;
	/**
	 * -1 means the index has not been read yet. onCreate fills it from ActivityHelper, and the
	 * share text falls back to the app title for this theme.
	 */
	int themeIndex = -1;
    /**
     * Playback type, read from PodcastPreferences on each onStart.
     */
    private PlaybackType	streamType = PlaybackType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of one still on
	 * screen instead of queueing another.
	 */
	private Toast		 	toast = null;
	AudioService            audioService;
	/**
	 * serviceConnected and serviceBinding together keep onStart and playTrack from binding twice.
	 * onStop unbinds if either is set and clears both.
	 */
	boolean                 serviceConnected = false;
	private boolean         serviceBinding = false;
	/**
	 * The four enabled flags decide which context-menu entries are added and whether the matching
	 * actions run. shareMenuEnabled decides whether the action-bar share item is kept.
	 */
	private boolean			ringtoneEnabled = true;
	private boolean			notificationEnabled = true;
	private boolean			alarmEnabled = true;
	private boolean			shareEnabled = true;
	private boolean			shareMenuEnabled = true;
	boolean					currentTimeHidden = false;
	/**
	 * Created with the activity, so the track-info runnables posted to it run on the activity's
	 * main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation, recorded at the end of onCreate.
	 */
	private int rotation = -1;
	
    private static StyleFactory styleFactory = new StyleFactory();

    /**
     * Used for both bindService calls (onStart and playTrack) and for the single unbindService in
     * onStop.
     */
    private ServiceConnection audioConnection   = new AudioServiceConnection(this);

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
     * The null checks prevent a second registration.
     */
    private Audio95846AudioServiceReceiver audioReceiver;
    private Audio95846SetRingtoneReceiver ringtoneReceiver;
    private Audio95846PlaylistManagerReceiver playlistReceiver;
    
    AudioCacheService       audioCacheService;
    boolean                 cacheServiceConnected;

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    
    /**
     * timeBlinker flashes the current time while playback is paused. progressUpdater is posted on
     * the seek bar 1000 ms after updateSeekBar sees the service playing.
     */
    LoadingIndicator timeBlinker = new LoadingIndicator(new IndicatorBlinkTask(this));
    Runnable progressUpdater = new ProgressUpdateTask(this);
    
    /**
     * Builds the share text for one item: listening_to formatted with the title, then the
     * non-empty parts of name, show and site in parentheses, then the URI when the item shows it.
     * Example: title "Song", name "Ann", no show, site "Web" and showsUri false give "Song (Ann,
     * Web)". With no title the URI alone is used, or "" when that is empty too. A null item also
     * gives an empty title.
     */
    private String buildTrackTitle(final AudioItem item) {
    	String trackTitle = "";
    	
    	if (item != null) {
	    	trackTitle = item.getTitle();
	    	if (trackTitle != null && trackTitle.length() > 0) {
	    		String name = item.getName();
	    		String show = item.getShow();
	    		String site = item.getSite();
	    		boolean hasName = (name != null && name.length() > 0);
	    		boolean hasShow = (show != null && show.length() > 0);
	    		boolean hasSite = (site != null && site.length() > 0);
	    		boolean appended = (hasName || hasShow || hasSite);
	    		
	    		if (appended) {
	    			trackTitle += " (";
	    			if (hasName) {
	    				trackTitle += name;
	    				if (hasShow) {
	    					trackTitle += ", " + show;
	    				}
	    				if (hasSite) {
	    					trackTitle += ", " + site;
	    				}
	    			}
	    			else if (hasShow) {
	    				trackTitle += show;
	    				if (hasSite) {
	    					trackTitle += ", " + site;
	    				}
	    			}
	    			else if (hasSite) {
	    				trackTitle += site;
	    			}
	    			
	    			trackTitle += ")";
	    		}
	    		
	    		if (item.showsUri()) {
	    			if (trackTitle.length() > 0) {
	    				trackTitle += " ";
	    			}
	    			trackTitle += item.getUri();
	    		}
	    	}
	    	else {
	    		// With no title the URI stands in. A null or empty URI becomes an empty string, so
	    		// getString never formats null.
	    		trackTitle = item.getUri();
	    		if (trackTitle == null || trackTitle.length() <= 0) {
	    			trackTitle = "";
	    		}
	    		else {
	    			trackTitle = item.getUri();
	    		}
	    	}
    	}
    	
		return getString(R.string.listening_to, trackTitle); 		
    }
    
    /**
     * Sets the selected track as ringtone, notification sound or alarm sound.
     */
	private void setAsRingtone(int position, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// item, then the telephony rule. Each failure shows its own long toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams are refused with a message naming the requested sound type.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// SetRingtoneService does the work. The ringtone receiver registered in
						// onStart listens for its RINGTONE_SET and ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.obnono.kisho.app.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, with maxAge in milliseconds. The
	 * answer arrives at Audio95846PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.obnono.kisho.app.Audio95846.PlaylistManager.action.LOAD", null, this, Audio95846_PlaylistManager.class);
		intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", "Audio95846_playlist.json");
		intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);	
		
	}

	/**
	 * Puts the current playlist into the list, then restores the scroll position written by
	 * saveListPosition. The adapter is created on the first call; later calls swap its playlist.
	 * onCreate calls this for a direct playlist, and the manager receiver calls it once a playlist
	 * is loaded or expanded.
	 */
	void refreshListView(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio95846));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore last list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				// This acts on the activity's own list view; the argument only decides whether
				// anything runs. The defaults of 0 and 0 put the list at its top.
				getListView().setSelectionFromTop(index, top);
			}		
			
			// Runs once per needsSync. Track 0 starts when the service is stopped, or when it is
			// active on a different playlist; a service active on the same playlist is left alone.
			if (needsSync && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isActive() && !same)) {
					playTrack(0);
				}
				needsSync = false;
			}
			
		}
		
	}

	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void setTrackInfo(final AudioItem item, final PlaybackTrack metadata) {
		// Identity comparison: only null and the shared empty instance take the plain branch.
		if (metadata != null && metadata != PlaybackTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Morning Show" and song "Tune" give "Morning Show", two line
			// separators, then "Tune".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			// Builds five lines: online or offline (any non-zero stream status counts as online),
			// current and unique listeners, peak, maximum, and bitrate. The last line has no
			// trailing separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every call, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Called when a metadata fetch finishes. It clears infoTask and pendingItem first, so a later
	 * onSaveInstanceState no longer saves the item as still being fetched. Then it hands the
	 * result to the handler's thread.
	 */
	void postTrackInfo(final AudioItem item, final PlaybackTrack metadata) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, item, metadata));
		}
	}

	/**
	 * Only SHUFFLE shows the on icon; every other mode, including the default branch, shows the
	 * off icon.
	 */
	private void updateShuffleIcon(PlayMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
					
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies a play mode to the local playlist and to the service's playlist, updates the icon,
	 * saves the mode name under "PLAYLIST_MODE", and shows the optional message. Choosing SHUFFLE
	 * reshuffles the local playlist every time.
	 */
	private void setPlaylistMode(PlayMode mode, final String message) {
		if (playlist != null) {
			playlist.setPlayMode(mode);
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayMode(mode);
			if (mode == PlayMode.SHUFFLE) {
				// Only need to re-shuffle if playlist has changed
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// getPlaylistMode and getRepeatMode read this same preferences file. commit returns only
		// after the write, so the saved mode is in place when the method returns.
		SharedPreferences settings = getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		      editor.putString("PLAYLIST_MODE", mode.name());
		
		      // Commit the edits!
		      editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode, for repeat: service, local playlist, icon, the
	 * "REPEAT_MODE" preference, then the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		
		SharedPreferences settings = getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		      editor.putString("REPEAT_MODE", mode.name());
		
		      // Commit the edits!
		      editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when the service reports playing and
	 * holds this playlist, so playback of another playlist leaves play visible.
	 */
	void updatePlayButtons(boolean servicePlaying) {
		
		boolean playing = false;
		if (servicePlaying) {
			if (isPlayingPlaylist()) {
				playing = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Returns whether the given track has already been cached.
	 */
	boolean isCached(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null URL different from the last bad one. A null URL never counts as
	 * different.
	 */
	boolean differsFromLastBadUri(final String url) {
		return (url != null && !url.equals(lastBadUri));
	}

	/**
	 * Starts the track at position. The playlist cursor moves, the service takes this playlist
	 * with auto-play off, and a play intent carries the index. The list adapter must be set, since
	 * the item is read from it. If the service is not connected yet, the same intent is used to
	 * bind.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
        	if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refresh();
	        	audioService.setAutoPlay(false);
	        	
	        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  	    		intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", position);
  	    		
  	    		startService(intent);
	        	
	        	// Dropping the cached title view makes the next updateSeekBar set the title from
	        	// the service's now-playing text.
	        	trackTitleView = null;
  	    		
	        	if (serviceConnected) {
	        		updateSeekBar();
	        	}
	        	else {
    		    	serviceBinding = true;
    		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        	}
        	}
        }
		
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlist is the same.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Compares against the activity's playlist field, which the manager receiver sets
				// to newPlaylist before calling. A service whose playlist is not the same playlist
				// at all keeps it, and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched in the new playlist, first as an item
					// and then by URI, with -1 meaning not found. Example: index 3 no longer
					// matches and the current item sits at 5 in the new playlist, so 5 is
					// selected.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's player state before the hand-over.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
	    	if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
    	}
    	
    }

	private void setTotalTimeText(final String time) {
	    if (totalTimeView == null) {
	    	totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	    	totalTimeView.setText(time);
	    }
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException, and callers here pass only those three constants.
	 */
	private String getRingtoneTypeName(int type) {
		final String typeName;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

	final void setCurrentTimeText(final String time) {
	    if (currentTimeView == null) {
	    	currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	    	currentTimeView.setText(time);
	    }
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager's EXPAND action. A
	 * playlist built with the saved modes but without the track arrays is parked as the manager's
	 * current playlist, and the expanded result is saved to the JSON file. The manager receiver
	 * hides the spinner on PLAYLIST_EXPANDED or on ERROR_EXPANDING. If the builder returns null, a
	 * toast shows and the existing list is redrawn.
	 */
	final void expandPlaylist() {
		
		Intent intent = new Intent("com.obnono.kisho.app.Audio95846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95846_PlaylistManager.class);
		Playlist list = new PlaylistExpander(this)
			.setName("Audio95846/playlist_531252_550641_95846")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlayMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityName(this.getClass().getName())
			.build();
		
		if (list != null) {
			Audio95846_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95846_track_files);
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95846_track_titles);
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95846_track_descriptions);
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95846_track_types);
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", "Audio95846_playlist.json");
			intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the text still survives
	 * recreation through the bundle.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reads the saved repeat mode, OFF when nothing is saved. setRepeatMode stores a constant
	 * name; any other stored string makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences settings = this.getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Same lookup for the play mode under "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	final PlayMode getPlaylistMode() {
		PlayMode mode = null;
		
		SharedPreferences settings = this.getSharedPreferences("com.obnono.kisho.app.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = PlayMode.valueOf(settings.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlayMode();
			}
			else {
				mode = PlayMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Saves the first visible row and its pixel offset from the list top to the activity's private
	 * preferences, plus the player state and current track when a playlist exists. Example: row 7
	 * first with its top 24 pixels above the list gives listIndex 7 and listTop -24, which
	 * refreshListView passes to setSelectionFromTop. An empty list gives top 0.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
        View currentChild = getListView().getChildAt(0);
        int top = currentChild == null ? 0 : (currentChild.getTop());
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Whether the service holds this playlist, checked with isSamePlaylist rather than identity.
	 * The receivers and the prev and next buttons defer to the service only when it does.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stops the blinking of the current time and shows it.
	 */
	void stopTimeBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds an ACTION_SEND text intent. With a prepared service, the now-playing text is used
	 * unless it is empty or the no-track placeholder, and the current item's URI is appended when
	 * the item shows it. Otherwise buildTrackTitle formats the playlist's current item. A result
	 * that is still empty becomes listening_to with the app title.
	 */
	private Intent createShareIntent() {
		final String shareText;
		
		String trackTitle = "";
		
		// Build share text based on current media state
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				trackTitle = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
		    	if (item.showsUri()) {
		    		if (trackTitle.length() > 0) {
		    			trackTitle += " ";
		    		}
		    		trackTitle += item.getUri();
		    	}
			}
			
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackTitle = buildTrackTitle(playlist.getCurrentItem());
		}
		
		if (trackTitle.length() == 0) {
			trackTitle = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex)); 		
		}
		shareText = trackTitle;
		
		// Share text
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}

	/**
	 * If the menu is not built yet, the request is kept in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        if (refreshItem != null) {
	        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        progressPending = false;
        }
        else {
        	progressPending = true;
        }
		
	}

	/**
	 * Resets the seek bar and the current time to zero.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Removes the spinner and cancels any pending request, so a menu built later won't show it.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The bar is enabled only
	 * while the service holds this playlist, and it stays at 0 until the service is prepared. A
	 * position or duration of -1 shows "0:00".
	 */
	final void updateSeekBar() {

        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
        		if (audioService.isPrepared()) {
	            	seekBar.setMax(audioService.getDuration());
	            	
	            	if (trackTitleView == null) {
	                	setTrackTitle(audioService.getNowPlayingText());
	            	}
	            	int position = audioService.getPosition();
	            	
	            	if (position != -1) {
		                seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.formatTime(position));
	            	}
	            	else {
	            		seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
	            	}
	            	int duration = audioService.getDuration();
	            	if (duration != -1) {
	            		setTotalTimeText(TimeFormatter.formatTime(duration));
	            	}
	            	else {
	            		setTotalTimeText("0:00");
	            	}
	            	// While playing, progressUpdater is scheduled on the seek bar's queue to run
	            	// 1000 ms later.
	            	if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, 1000);
	            	}
        		}
        		else {
            		seekBar.setProgress(0);
        		}   
        		// A new listener is attached on each call.
        		seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
        		
        		// Update buttons
        		updatePlayButtons(audioService.isPlaying());
        	}
        	else {
        		seekBar.setEnabled(false);
        	}
        }
	}

    /**
     * Saves the playlist to local storage.
     */    
	final void savePlaylist() {
		Intent intent = new Intent("com.obnono.kisho.app.Audio95846.PlaylistManager.action.SAVE", null, this, Audio95846_PlaylistManager.class);
		intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", "Audio95846_playlist.json");
		// The playlist goes to the manager through this static slot, not through the intent, and
		// it is set before startService.
		Audio95846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts blinking the current time, as shown while paused.
	 */
	void startTimeBlinking() {
		if (timeBlinker != null) {
			timeBlinker.startBlinking();
		}
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        // LifecycleTracker is notified before the default back handling runs.
        LifecycleTracker.onBackPressed(this);
        
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls. Play hands this playlist to the service and plays
     * its current index, or 0 with no playlist. Pause and stop only send the service's action.
     */
    @Override
    public void onClick(View v) {
    	
    	if (v != null) {
	    	int id = v.getId();
	    	
	    	if (id == R.id.play) {
	        	if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.refresh();
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", 0);
		    		startService(intent);
	        	}
	        }
	    	else if (id == R.id.pause) {
	        	if (audioService != null) {
		    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    		startService(intent);
	        	}
	        }
	    	else if (id == R.id.stop) {
	        	if (audioService != null) {
		    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
	        	}
	        }
	        else if (id == R.id.prev) {
	    		// While the service holds this playlist, previous goes to the service. Otherwise
	    		// only the local cursor moves and the list is redrawn, without starting playback.
	    		if (isPlayingPlaylist()) {
	        		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
	    		else if (playlist != null) {
	    			playlist.previous();
	    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	    			if (baseAdapter != null) {
	    				baseAdapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        }
	        else if (id == R.id.next) {
	        	if (isPlayingPlaylist()) {
	        		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    		startService(intent);
	        	}
	    		else if (playlist != null) {
	    			playlist.next(AdvanceReason.MANUAL);
	    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	    			if (baseAdapter != null) {
	    				baseAdapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        }
	        else if (id == R.id.indicator_shuffle_box) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat, below, cycles OFF,
	        	// ONE_TRACK, ALL_TRACKS, then back to OFF.
	        	if (getPlaylistMode() == PlayMode.SEQUENTIAL) {
	        		setPlaylistMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setPlaylistMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        }
	        else if (id == R.id.indicator_repeat_box) {
	        	final RepeatMode mode = getRepeatMode();
	        	
	        	switch (mode) {
				case OFF:
	        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
	        		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
	        		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
	        }
    	}
        
    }

    /**
     * Menu items carry the adapter position as their id and the action as their group id (see
     * onCreateContextMenu); adding listOffset gives the playlist index. An id of -1 and unknown
     * groups go to the default handling, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean result = true;
    	int index = item.getItemId();
    	
    	if (index != -1) {
    		index += listOffset;
	    	int groupId = item.getGroupId();
	    	switch (groupId) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4: // share
				if (shareEnabled) {
					String shareText;
					
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Default to title
							String trackTitle = buildTrackTitle(selectedItem);
							if (trackTitle != null && trackTitle.length() != 0) {
								shareText = trackTitle;
							}
							else {
								shareText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));
							}
							
							// Share text
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					
					if (shareIntent != null) {
				        startActivity(shareIntent);
					}
				}
				break;
				
			case 13: // stop caching
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
			    		audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// The item is kept in pendingItem and dialog 3 shows a spinner;
						// onPrepareDialog for that dialog starts the actual fetch.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
				
			case 14: // play
				playTrack(index);
				break;
				
			case 15: // play at front
				playTrack(index);
				break;
				
			case 16: // remove from queue
				if (audioService != null && playlist != null) {
					// Acts only when the selected row is the service's current track in this
					// playlist. Auto-play is turned off before the pause is sent.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					if (isCurrentTrack) {
				    	audioService.refresh();
		        		audioService.setAutoPlay(false);
	
			    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    		startService(intent);
					}					
				}
				break;
				
			case 17: // stop at end of this song
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					if (isCurrentTrack) {
				    	audioService.refresh();
		        		audioService.setAutoPlay(false);
	
			    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    		startService(intent);
					}					
				}
				break;

			case 11: // cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded. The bound cache service is
					// used when connected; otherwise a DOWNLOAD intent is sent whose AUTOPLAY
					// extra is true here and false for the cache-without-playing entry.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.obnono.kisho.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnono.kisho.app.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.obnono.kisho.app.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12: // cache without playing
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.obnono.kisho.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnono.kisho.app.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.obnono.kisho.app.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(selectedItem.getUri());
						}
						else {
							Intent intent = new Intent("com.obnono.kisho.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnono.kisho.app.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
						
					}
				}
				break;
				
			// Resets the track's saved play position to 0. For the playing track the service
			// position is reset as well; for any other track only the cache service's record is.
			// The list is redrawn only when something changed.
			case 18: // clear saved play position
				boolean needsChange = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					if (isCurrentTrack) {
				    	audioService.refresh();
		        		audioService.setAutoPlay(false);
		        		
		        		audioService.setPosition(0);
		        		if (audioCacheService != null) {
			        		audioCacheService.setProgress(playlist.getEntry(index), 0);
		        		}
		        		needsChange = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getEntry(index), 0);
		        		needsChange = true; 
						
					}
					if (needsChange) {
						BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			default:
				result = super.onContextItemSelected(item);
				break;
			}
	    	
    	}
    	else {
			result = super.onContextItemSelected(item);
    	}
    	
    	return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, action bar and background, restores dialog and spinner state from
        // the bundle, and then chooses how to get the playlist. The bundle is read before that
        // choice because showingTrackInfo and pendingItem set the load max age.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the stub, and NO_ID keeps the inflated root's own
        // id. A null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null) {
	    	controlsStub.setLayoutResource(R.layout.music_controls);
	    	controlsStub.setInflatedId(View.NO_ID);
	    	
	    	View controls = controlsStub.inflate();
	    	if (controls == null) {
	    		controlsStub.setVisibility(View.GONE);
	    	}
	    	else {
		    	// Set the track title color
		    	TextView view = (TextView) controls.findViewById(R.id.track_title);
	    		if (view != null) {
		    		try {
		    			view.setTextColor(Color.parseColor("#bebebe"));
		    		}
		    		catch (IllegalArgumentException ex) {
		    		}
	    		}
	    	}
	    }
	    
        if (playButton == null) {
    	    playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
		    playButton.setOnClickListener(this);
        }
	    
        if (pauseButton == null) {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
		    pauseButton.setOnClickListener(this);
        }
	    
	    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
		    prevButton.setOnClickListener(this);
        }
	    
	    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
		    nextButton.setOnClickListener(this);
        }
	    
	    View shuffleBox = findViewById(R.id.indicator_shuffle_box);
	    if (shuffleBox != null) {
		    shuffleBox.setOnClickListener(this);
	    }
	    
	    View repeatBox = findViewById(R.id.indicator_repeat_box);
	    if (repeatBox != null) {
		    repeatBox.setOnClickListener(this);
	    }
        
        if (themeIndex == -1) {
    		themeIndex = ActivityHelper.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	    	ActivityHelper.setupActionBar(actionBar, false, styleFactory.getStyle(this, "classic"));
	        ActivityHelper.applyActionBarTheme(this, actionBar, themeIndex);
	    }
        
        final ListView listView = getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        // Load background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio95846_background_image);
        }
        
        // Tint the background frosting
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }
       

        // Restores what onSaveInstanceState wrote; setTrackTitle reapplies the saved title at
        // once.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadUri = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	// Restore track info
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
           	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
           	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsSync = false;

        // The manager is not loading or expanding. Expandable playlists are loaded from the saved
        // file and expanded on PLAYLIST_NOT_LOADED. Others are built directly from the resource
        // arrays.
        if (!Audio95846_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio95846_track_types, R.array.Audio95846_track_files);
        	if (playlistExpandable) {
        		refreshNeeded = true;
        		// The max age is 0 when a track-info dialog was showing or being fetched, and
        		// otherwise one day: 1000*60*60*24 = 86,400,000 ms.
        		loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : 1000 * 60 * 60 * 24);
        	}
        	else {
        		// A non-expandable playlist is built in place from the four track arrays and shown
        		// at once.
        		playlist = new PlaylistExpander(this)
					.setName("Audio95846/playlist_531252_550641_95846")
					.setTracks(this, R.array.Audio95846_track_files, R.array.Audio95846_track_titles, R.array.Audio95846_track_descriptions, R.array.Audio95846_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlayMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityName(this.getClass().getName())
					.build();
        		refreshListView(listView);
        	}
        }
        else {
        	// While the manager is busy, the playlist field stays null here and arrives with the
        	// manager's broadcast. A fresh start recomputes the expandable flag; after recreation
        	// the restored flags are kept.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95846_track_types, R.array.Audio95846_track_files);
                refreshNeeded = playlistExpandable;
        	}
        	// An expansion in progress shows the spinner again, deferred until the menu exists.
        	if (Audio95846_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }

        // Change hardware Volume Keys to control
        // STREAM_MUSIC volume when app is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.initLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        StartupHelper.init(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
    }

    /**
     * Builds the long-press menu for a valid playlist row. Each item's id is the adapter position,
     * and its group is the action code handled by onContextItemSelected: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Track info needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The cast holds for list views, which supply AdapterContextMenuInfo.
    	AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
       
    	int index = adapterMenuInfo.position + listOffset;
    	if (playlist != null && playlist.isValidIndex(index)) {
	        AudioItem selectedItem = playlist.getItem(index);
	        if (selectedItem != null) {
		        menu.setHeaderTitle(selectedItem.getTitle());
		        menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
	        	
	        }
	        else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneEnabled && hasTelephony()) {
	        	menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	        	menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	        	menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	    		menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
	        }
    	}
        
    }

	/**
	 * Creates managed dialogs by id: 0 about, 2 track info, and 3 a spinner while info is fetched.
	 * The framework creates each once and calls onPrepareDialog before every showing, which is
	 * where dialog 3 starts its fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        
		switch (id) {
		case 0: // about
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2: // track info
			AlertDialog.Builder builder;

			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
			    .setOnCancelListener(new DialogCancelListener(this));
			dialog = builder.create();
			break;

		case 3: // getting track info
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new ProcessingCancelListener(this));

			dialog = progDialog;
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

    /**
     * Inflates the list menu, then the default menu. The share provider gets an intent built now,
     * so its text reflects the state at menu creation. The refresh item is kept only for
     * expandable playlists, and a spinner requested earlier is shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater supportMenuInflater = this.getSupportMenuInflater();        
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	// Get the ShareActionProvider
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
        			
        		if (actionProvider != null) {
        	        // Set file with share history to the provider and set the share intent.
        			actionProvider.setShareHistoryFileName("share_history.xml");
        	        actionProvider.setShareIntent(createShareIntent());
        	    }
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
   
        if (refreshNeeded) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (progressPending) {
		        showRefreshProgress();
        	}
        }
        else {
    		refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track-info task with interruption, drops the service reference, and detaches the
     * background drawables from the image view.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        
        
        if (infoTask != null) {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        pendingItem = null;
        
        audioService = null;

        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
        
    }

    /**
     * The row position plus listOffset gives the playlist index; negative results are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long id) {
    	final int index = listOffset + position;
        if (index >= 0) {
        	playTrack(index);
        }
    	super.onListItemClick(listView, itemView, position, id);
    }

    /**
     * Handles action-bar items. Items that leave result false go to
     * ActivityHelper.handleOptionsItem and then to the default handling. The shuffle items change
     * the mode but leave result false, so they pass through too. The repeat items are handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result = false;
        final int id = item.getItemId();
    
		switch (id) {            	
        	case R.id.stop:
    			if (audioService != null) {
    	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	    		startService(intent);
    			}
        		result = true;
        		break;
        		
    		case R.id.refresh:
    			// Saves the scroll position first so the rebuilt list can return to it.
    			saveListPosition();
    			expandPlaylist();
    			result = true;
    			break;
    			
    		case R.id.share:
    	        startActivity(createShareIntent());
    			result = true;
    			break;
    			
    		case R.id.shuffle_mode_on:
    			setPlaylistMode(PlayMode.SHUFFLE, null);
    			break;
    			
    		case R.id.shuffle_mode_off:
    			setPlaylistMode(PlayMode.SEQUENTIAL, null);
    			break;
    			
    		case R.id.repeat_mode_off:
    			if (playlist != null) {
        			setRepeatMode(RepeatMode.OFF, null);
        			result = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_single:
    			if (playlist != null) {
    			    setRepeatMode(RepeatMode.ONE_TRACK, null);
        			result = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_all:
    			if (playlist != null) {
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
        			result = true;
    			}
    			break;
    			
    		// Always answers with the no-current-track toast.
    		case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
       			result = true;
    			break;
            
        }
        
		if (!result) {
			if (!ActivityHelper.handleOptionsItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			}
			else {
				result = true;
			}
		}
            
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        saveListPosition();

		retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
       
        // The title always shows, with a placeholder when empty. Each other section (artist,
        // album, year, stream metadata, description) shows with its heading and line only when its
        // text is non-empty, and is hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
            	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (titleText != null) {
            		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            			titleText.setText(trackInfoTitle);
            		}
            		else {
            			titleText.setText(getString(R.string.track_has_no_title));
            		}
            	}
            	
            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.VISIBLE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.VISIBLE);
            		}
            		if (artistText != null) {
            			artistText.setText(trackInfoArtist);
            			artistText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.GONE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.GONE);
            		}
            		if (artistText != null) {
            			artistText.setVisibility(View.GONE);
            		}
            	}
            	
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.VISIBLE);
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.VISIBLE);
            		}
            		if (albumText != null) {
            			albumText.setText(trackInfoAlbum);
            			albumText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.GONE);
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.GONE);
            		}
            		if (albumText != null) {
            			albumText.setVisibility(View.GONE);
            		}
            	}
            	
            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.VISIBLE);
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.VISIBLE);
            		}
            		if (yearText != null) {
            			yearText.setText(trackInfoYear);
            			yearText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.GONE);
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.GONE);
            		}
            		if (yearText != null) {
            			yearText.setVisibility(View.GONE);
            		}
            	}
            	
            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastText != null) {
            			shoutcastText.setText(trackInfoShoutcast);
            			shoutcastText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.GONE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.GONE);
            		}
            		if (shoutcastText != null) {
            			shoutcastText.setVisibility(View.GONE);
            		}
            	}
            	
            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            		if (descriptionHeading != null) {
            			descriptionHeading.setVisibility(View.VISIBLE);
            		}
            		if (descriptionLine != null) {
            			descriptionLine.setVisibility(View.VISIBLE);
            		}
            		if (descriptionText != null) {
            			descriptionText.setText(trackInfoDescription);
            			descriptionText.setVisibility(View.VISIBLE);

                    	ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                    		// Posted to the scroll view so it runs after the current pass rather
                    		// than immediately.
                    		scroller.post(new ScrollToPositionTask(this, scroller));
                        }
            		}
            	}
            	else {
            		if (descriptionHeading != null) {
            			descriptionHeading.setVisibility(View.GONE);
            		}
            		if (descriptionLine != null) {
            			descriptionLine.setVisibility(View.GONE);
            		}
            		if (descriptionText != null) {
            			descriptionText.setVisibility(View.GONE);
            		}
            	}
            }
        }
        else if (id == 3) {
        	// Picks a fetch by item type. A non-live asset is read from its file descriptor,
        	// another non-live item by URI with StreamInfoTask, and a live stream with
        	// MetadataTask. Each reports through a callback bound to the activity and the item.
        	AudioItem item = pendingItem;
	    	if (item != null) {
				if (!item.getType().isLiveStream()) {
	    			if (item.isAsset()) {
	    				AssetInfoTask task = new AssetInfoTask(new MetadataLoadCallback(this, item));
	    				infoTask = task;
	    				
	    	    		try {
	    	    			String filePath = item.getUri();
	    	    			// A non-empty playlist folder is prefixed: folder "audio" and URI
	    	    			// "a.mp3" open "audio/a.mp3".
	    	    			String assetFolder = playlist != null ? playlist.getFolder() : null;
	    	    			if (assetFolder != null && !"".equals(assetFolder)) {
	    	    				filePath = assetFolder + "/" + filePath;
	    	    			}
							task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							// Info load failed, so ignore
							e.printStackTrace();
		    				// If the asset cannot be opened, the task and pending item are cleared
		    				// and a BasicTrackInfoRunnable is posted for the item instead.
		    				infoTask = null;
		    				pendingItem = null;

		    				if (handler != null) {
		    					handler.post(new BasicTrackInfoRunnable(this, item));
		    				}

						}
	    	    		
	    			}
	    			else {
	    				StreamInfoTask task = new StreamInfoTask(new MetadataLoadCallback(this, item));
	    				infoTask = task;
						task.execute(item.getUri());
	    			}
				}
				else {
					// A live stream is queried again only if its URI differs from lastBadUri. The
					// same URI shows the info with empty metadata.
					if (differsFromLastBadUri(item.getUri())) {
						pendingItem = item;
						MetadataTask task = new MetadataTask(new PlaybackCallbackImpl(this, item));
						infoTask = task;
						task.execute(item.getUri());
					}
					else {
						// For the same bad URI, the dialog is filled from empty metadata without
						// starting a task.
						postTrackInfo(item, PlaybackTrack.empty());
					}
				}
	    	}
	    	else {
				// With no pending item, an error task is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
	    	}

        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem subMenuItem; 
				if (getPlaylistMode() == PlayMode.SEQUENTIAL) {
					subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				} 
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
			
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	    if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				
				int itemId;
				switch (getRepeatMode()) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
					
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem subMenuItem = null;
				subMenuItem = repeatSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
	    }
	    
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, reloads according to the stored manager status. EXPANDED re-runs
     * the expansion, SAVED loads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
			PlaylistStatus status = Audio95846_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(1000 * 60 * 60 * 24);
			}
        }        
    }

    /**
     * Keeps the saved list state so it can be restored in onResume().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
        // Restore the list view state
		listState = savedInstanceState.getParcelable("listState");
		
    }

    @Override
    protected void onResume() {
        // Applies, once, the list state held since onRestoreInstanceState.
        super.onResume();
        if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
    	LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Records that state is being retained across a configuration change; onPause clears the
    	// flag.
    	retainingConfig = true;

	    return super.onRetainNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what onCreate and onRestoreInstanceState read back: list state, the item being
        // fetched, the dialog texts and scroll offset, the spinner and refresh flags, and the
        // title text. The scroll offset is written only while the dialog is showing; otherwise
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
    
        // Save the list view state
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        if (pendingItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    	    	trackInfoScrollY = scrollView.getScrollY();
    	    	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    	savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    	
    }

    @Override
    protected void onStart() {
    	super.onStart();
       
        LifecycleTracker.onStart(this);

        ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);

    	streamType = PodcastPreferences.getPlaybackType(this);
    	
        // Together the two flags make a repeated onStart skip binding.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
			// PLAYER_TYPE 0 matches the value the play button sends.
			Intent intent = new Intent("com.obnono.kisho.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", 0);
			
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnono.kisho.app.broadcast.STATE_CHANGED");
            filter.addAction("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obnono.kisho.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.obnono.kisho.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.obnono.kisho.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioReceiver = new Audio95846AudioServiceReceiver(this);
   		    if (audioReceiver != null) {
   		        registerReceiver(audioReceiver, filter);
   		    }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obnono.kisho.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            ringtoneReceiver = new Audio95846SetRingtoneReceiver(this);
   		    if (ringtoneReceiver != null) {
   		        registerReceiver(ringtoneReceiver, filter);
   		    }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            playlistReceiver = new Audio95846PlaylistManagerReceiver(this);
   		    if (playlistReceiver != null) {
   		        registerReceiver(playlistReceiver, filter);
   		    }
        }
   		
    	// Refreshes the controls from whatever service reference is held at this point.
    	updateSeekBar();
    	
    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels background work, unbinds and unregisters everything onStart
        // set up, and drops cached views.
        super.onStop();

		// An expandable playlist is written to JSON unless the manager is saving or expanding.
		if (playlistExpandable && !Audio95846_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
        // Unbinds a pending binding too, and clears both flags so the next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Forces updateSeekBar and setTrackTitle to look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Hides the spinner. onCreateOptionsMenu replays it only if progressPending is set again.
        hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
