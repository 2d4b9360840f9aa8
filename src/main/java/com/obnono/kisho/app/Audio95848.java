/*
 * Activity that lists a fixed or expandable audio playlist and drives a bound AudioService with
 * start-service intents carrying its play, pause, stop, previous and next actions. It mirrors
 * playback in a seek bar, play/pause buttons and a track title. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio95848_PlaylistManager, whose
 * results arrive later through Audio95848PlaylistManagerReceiver; service and ringtone results
 * come back through the other two receivers, registered in onStart and unregistered in onStop.
 * Shuffle and repeat modes are stored in shared preferences and applied to both the local playlist
 * and the service's playlist. A per-row context menu sets ringtones, shares, shows track info
 * through dialogs 2 and 3, and manages cached downloads, while scroll position, track-info
 * contents and progress flags survive restarts through preferences and the saved bundle.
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

public class Audio95848 extends SherlockListActivity implements View.OnClickListener {

	static boolean sAutoPlay = true;
	
	/**
	 * Shared by every instance; onCreate asks it for the "classic" style when setting up the
	 * action bar.
	 */
	private static StyleFactory styleFactory = new StyleFactory();

	/**
	 * Holds -1 until onCreate reads the default display's rotation into it.
	 */
	private int screenRotation = -1;
	/**
	 * Set true by onRetainNonConfigurationInstance and reset to false by each onPause.
	 */
	private boolean retainingConfig = false;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityHelper only while it is still -1,
	 * and it then selects the action bar theme and the app title used as fallback share text.
	 */
	int themeId = -1;

	/**
	 * List view state read back in onRestoreInstanceState; onResume applies it once and then
	 * clears it, so a later resume does not jump back.
	 */
	private Parcelable listState;

	/**
	 * Null until the options menu is built, or when the refresh item has been removed.
	 * showRefreshProgress then only records progressPending.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Each of these three flags, and shareAllowed below, gates both adding the matching context
	 * menu entry and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;
	
	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = true;

	/**
	 * True when the refresh spinner was requested before the refresh menu item existed; it is
	 * saved as StartProgressWhenActionReady and honoured when the options menu is built.
	 */
	private boolean progressPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable and carried across recreation in the saved bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * While true, onPrepareDialog fills dialog 2 from the trackInfo fields and onSaveInstanceState
	 * records the dialog's scroll offset.
	 */
	boolean showingTrackInfo;

	private ImageButton pauseButton;

	private ImageButton playButton;
	
	/**
	 * Added to a row position to get the playlist index, in row clicks, in the context menu and in
	 * the context item handler alike.
	 */
	private int listOffset;

	/**
	 * The list's playlist; replaced wholesale by Audio95848PlaylistManagerReceiver when a load or
	 * expansion finishes, and compared with the service's playlist to decide whether the controls
	 * speak for this list.
	 */
	Playlist playlist;

	AudioCacheStore cacheStore;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackType streamType = PlaybackType.STREAM;

	SeekBar seekBar;

	TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	private Toast toast = null;

	/**
	 * Together with serviceBinding, this decides whether onStart starts a bind and whether onStop
	 * must unbind; a bind in flight counts as bound for unbinding.
	 */
	boolean serviceConnected = false;

	private boolean serviceBinding = false;

	AudioService audioService;

	AudioCacheService audioCacheService;

	private Audio95848AudioServiceReceiver audioServiceReceiver;

	boolean cacheServiceBound;

	private Audio95848SetRingtoneReceiver setRingtoneReceiver;

	private Audio95848PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created when the activity object is constructed, which happens on the main thread, so
	 * runnables posted through it, such as the track info ones, run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Both connections are built with a reference to this activity; bindService in onStart and in
	 * playTrack uses the audio one, and onStop unbinds it.
	 */
	private ServiceConnection audioServiceConnection = new Audio95848AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new Audio95848CacheServiceConnection(this);

	// Track info UI values
	private View trackInfoView;
	/**
	 * Restored from the bundle in onCreate; onSaveInstanceState refreshes it from the dialog's
	 * scroll view only while the track info dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Computed in onCreate from the track type and file resource arrays unless the playlist
	 * manager is already busy; it chooses between loading through the manager and building a fixed
	 * playlist, and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	// Item whose track info is being fetched.
	AudioItem pendingItem;

	/**
	 * A live stream whose URI equals this value is not queried again for metadata; being volatile,
	 * a write from another thread is seen by the UI thread. It survives recreation under the key
	 * LastBad7Html.
	 */
	volatile String lastBadUri;

	/**
	 * The running track info task, if any; onDestroy cancels it, and showTrackInfo or a failed
	 * asset open clears it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheStateRefreshTask cacheRefreshTask;

	/**
	 * The service receiver starts it on Paused and stops it on the other handled states, making
	 * currentTimeView visible again.
	 */
	LoadingIndicator loadingIndicator;

	/**
	 * Posted on the seek bar one second after updateSeekBar sees the service playing.
	 */
	Runnable progressRunnable;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved in the
	 * bundle and compared with the no_track string before the title is cleared.
	 */
	String statusText;

	/**
	 * When true, refreshList may start track 0 once both a playlist and the service exist, and
	 * only then clears it; onCreate resets it to false.
	 */
	boolean listNeedsRefresh;

	boolean currentTimeHidden = false;

	/**
	 * The indicator and progress runnable are built here, before onCreate runs, and both hold this
	 * activity.
	 */
	public Audio95848() {
		super();

		loadingIndicator = new LoadingIndicator(new BlinkRunnable(this));

		progressRunnable = new ProgressUpdateRunnable(this);
	}

	/**
	 * Builds "Title (name, show, site)" and appends the URI when the item allows it;
	 * empty parts are skipped. For example, title "News", name "Anna", empty show and
	 * site "Radio" give "News (Anna, Radio)". With no title the URI alone is used, and with no
	 * item an empty string is used. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		if (item != null) {
			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String name = item.getName();
				String show = item.getShow();
				String site = item.getSite();
				boolean hasName;
				boolean hasShow;
				boolean hasSite;
				if (name != null && name.length() > 0) {
					hasName = true;
				} else {
					hasName = false;
				}
				if (show != null && show.length() > 0) {
					hasShow = true;
				} else {
					hasShow = false;
				}
				if (site != null && site.length() > 0) {
					hasSite = true;
				} else {
					hasSite = false;
				}
				if (hasName || hasShow || hasSite) {
					nowPlaying = nowPlaying + " (";
					if (hasName) {
						nowPlaying = nowPlaying + name;
						if (hasShow) {
							nowPlaying = nowPlaying + ", " + show;
						}
						if (hasSite) {
							nowPlaying = nowPlaying + ", " + site;
						}
					} else if (hasShow) {
						nowPlaying = nowPlaying + show;
						if (hasSite) {
							nowPlaying = nowPlaying + ", " + site;
						}
					} else if (hasSite) {
						nowPlaying = nowPlaying + site;
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.showsUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.getUri();
				}
			} else {
				// The title should not be null, but just in case it is...
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type a phone radio; each failure shows its own toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the type as extras, and
	 * its RINGTONE_SET and ERROR broadcasts reach Audio95848SetRingtoneReceiver while the activity
	 * is started.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still set on a device whose phone type is none.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.obnono.kisho.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to read Audio95848_playlist.json, passing
	 * lastCheckedTimeout as the maximum age in milliseconds. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver expands the playlist from
	 * resources on the second.
	 */
	private void loadPlaylist(long lastCheckedTimeout) {
		Intent intent = new Intent("com.example.kisho.app.Audio95848.PlaylistManager.action.LOAD", null, this, Audio95848_PlaylistManager.class);
		intent.putExtra("com.example.kisho.app.PlaylistManager.extra.FILENAME", "Audio95848_playlist.json");
		intent.putExtra("com.example.kisho.app.PlaylistManager.extra.MAX_AGE_MILLISECS", lastCheckedTimeout);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only hands it the current
	 * playlist, then scrolls to the listIndex and listTop that savePlaybackState stored. A null
	 * listView makes the call do nothing.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio95848));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (listNeedsRefresh && playlist != null && audioService != null) {
				// True when the service already holds this list's playlist.
				boolean currentSongRefreshed = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Track 0 plays when the service is stopped, or when it
				// is active on a different playlist.
				if (audioService.isStopped() || audioService.isActive() && !currentSongRefreshed) {
					playTrack(0);
				}
				// Cleared only when this branch runs, so a refresh that arrives before the
				// playlist or the service keeps the pending start.
				listNeedsRefresh = false;
			}
		}
	}

	// Fills the track info fields from the item and its stream metadata.
	void fillTrackInfo(AudioItem item, PlaybackTrack track) {
		// PlaybackTrack.empty() is compared by identity, so only that shared instance takes the
		// no-metadata branch.
		if (track != null && track != PlaybackTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the result is the item title, two line separators, then the song
			// title.
			if (track.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + track.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline by whether getStreamStatus is nonzero, current and
			// unique listeners, peak, maximum and bitrate, joined by the platform line separator
			// with no trailing one.
			trackInfoShoutcast = new StringBuilder()
					.append(track.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(track.getCurrentListeners()), Integer.valueOf(track.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(track.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(track.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(track.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections after this fill.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * False when the cache service is not connected or the URI is null or empty; otherwise true
	 * only if a file exists at the path the cache service maps the URI to.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Clears the task and pending item at once, so onSaveInstanceState stops recording a fetch in
	 * progress, then posts the display step to the handler rather than running it in the caller.
	 */
	void showTrackInfo(AudioItem item, PlaybackTrack track) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackLoadedWithStreamRunnable(this, item, track));
		}
	}

	/**
	 * Any mode other than SHUFFLE, including the default branch, shows the off icon.
	 */
	void updateShuffleIndicator(PlayMode mode) {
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
	 * Applies the mode to the local playlist and, separately, to the playlist the service holds,
	 * updates the indicator, stores the mode name under PLAYLIST_MODE where getPlaylistMode reads
	 * it, and toasts the message only if it is non-empty.
	 */
	private void setShuffleMode(PlayMode mode, String message) {
		if (playlist != null) {
			playlist.setPlayMode(mode);
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.setPlayMode(mode);
			// The service's playlist is reshuffled only when it does not hold the same tracks as
			// the local one, or when there is no local playlist; with both on the same tracks,
			// only the local playlist is shuffled above.
			if (mode == PlayMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameTracks(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Shared preference file also read by getRepeatMode and getPlaylistMode; commit writes it
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name()).commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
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
	 * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
	 * through its playlist; the mode is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name()).commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only when show is true and isServicePlaying holds; otherwise the play
	 * button shows. Both buttons are looked up lazily and skipped if the layout lacks them.
	 */
	void updatePlayPauseButtons(boolean show) {
		boolean displayShowingPause = show && isServicePlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayShowingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayShowingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URI counts as not different, so it is never fetched.
	 */
	private boolean differsFromLastBadUri(String uri) {
		return (uri != null && !uri.equals(lastBadUri));
	}

	/**
	 * Moves the playlist cursor, pushes the playlist to the service and sends its play action with
	 * TRACK_INDEX; nothing is sent when the item or audioService is null. The list adapter must
	 * already exist, since the item is read through it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Dropping the cached view makes the next updateSeekBar look it up again and fill
				// it with the service's now-playing text.
				trackTitleView = null;

				// Starts a bind if the service is not yet connected; otherwise the seek bar is
				// refreshed at once.
				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Keeps the playlist in the service in step with a newly loaded playlist.
	void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. If the service holds no playlist, the
		// new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a playlist other than this list's, it is replaced only if
				// it is the same playlist as the new one, and the current index is then carried
				// across.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item matches the service's current
					// item; otherwise the current item is searched in the new playlist, first as
					// an item and then by URI. E.g. service item X at index 3 and X at index 5 in
					// the new list gives index 5; not found gives -1, and the new list's cursor
					// stays as it was.
					if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOfItem(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(playingItem.getUri());
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copies the service's player state into the new playlist before the service
				// adopts it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Reuses one Toast, created on first use, and only replaces its text; null or empty text shows
	 * nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * setAsRingtone is only called with those three.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The view is found lazily and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Builds an expander playlist with no tracks set, named and moded like the fixed one, hands it
	 * to the playlist manager through setCurrentPlaylist and sends EXPAND with the resource arrays
	 * and a request to save afterwards. The spinner then runs until PLAYLIST_EXPANDED, an
	 * ERROR_EXPANDING status or onStop. If build returns null, the list is refreshed with the
	 * current playlist.
	 */
	final void expandPlaylist() {
		Intent startIntent = new Intent("com.example.kisho.app.Audio95848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95848_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this).setName("Audio95848/playlist_531252_550641_95848").setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityName(getClass().getName()).build();
		if (expandedPlaylist != null) {
			Audio95848_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			startIntent.putExtra("com.example.kisho.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95848_track_files)
					.putExtra("com.example.kisho.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95848_track_titles)
					.putExtra("com.example.kisho.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95848_track_descriptions)
					.putExtra("com.example.kisho.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95848_track_types)
					.putExtra("com.example.kisho.app.PlaylistManager.extra.FILENAME", "Audio95848_playlist.json")
					.putExtra("com.example.kisho.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives into the saved
	 * bundle.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String stringMode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(stringMode);
		}
		// Reached only when getSharedPreferences returns null, since valueOf never returns null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	final PlayMode getPlaylistMode() {
		PlayMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String stringMode = preferences.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name());
			mode = PlayMode.valueOf(stringMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayMode();
			} else if (audioService != null) {
				mode = audioService.getPlayMode();
			} else {
				mode = PlayMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top pixel offset, which refreshList replays through
	 * setSelectionFromTop, plus the playlist's state name and current index. E.g. row 12 scrolled
	 * 30 px above the list top stores listIndex 12 and listTop -30.
	 */
	private void savePlaybackState() {
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		int listTop = (firstItem == null) ? 0 : firstItem.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this list, whether or not audio is
	 * actually playing; the controls and the service receiver use it to decide if they speak for
	 * this list.
	 */
	final boolean isServicePlaying() {
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					playing = true;
				}
			}
		}
		return playing;
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE yields false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * With a prepared service it uses the service's now-playing text, skipping the no_track
	 * placeholder, and appends the current URI when the item allows it; otherwise it falls back to
	 * buildNowPlayingText of the local current item. When both give nothing, the text names the
	 * app.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying = nowPlaying + " ";
				}
				nowPlaying = nowPlaying + item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return sendIntent;
	}

	/**
	 * Without the menu item, this only records progressPending so onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a spinner requested before the menu existed is dropped too.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Re-finds the seek bar on each call; it is enabled only while the service holds this list's
	 * playlist. A position or duration of -1 is shown as 0:00, and the progress runnable is
	 * scheduled only while the service plays.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Only sets the title when the view was dropped, e.g. after playTrack or
					// onStop, so a broadcast title is not overwritten on every refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on every call in which the service holds this
				// list's playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed to the manager
	 * through setCurrentPlaylist first.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.example.kisho.app.Audio95848.PlaylistManager.action.SAVE", null, this, Audio95848_PlaylistManager.class);
		intent.putExtra("com.example.kisho.app.PlaylistManager.extra.FILENAME", "Audio95848_playlist.json");
		Audio95848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start-service intents. Prev and next go to the
	 * service only when it holds this list's playlist, and otherwise just move the local cursor
	 * and redraw the rows. The two indicator boxes toggle shuffle and cycle repeat.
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
					if (playlist != null) {
						// The play intent carries the local current index, or 0 without a
						// playlist, and player type 0 as in the bind from onStart.
						intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.obnono.kisho.app.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles from the stored mode, not from the indicator image.
				if (getPlaylistMode() == PlayMode.SEQUENTIAL) {
					setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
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
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateContextMenu, so adding listOffset gives the
	 * same playlist index used there. Groups 1 to 4 and 6 are the entries built there; the other
	 * groups act on downloads, playback and progress for the selected item. An id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			handled = true;
			int selectedIndex = itemId + listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationAllowed) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmAllowed) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(selectedIndex);
							if (selectedItem != null) {
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 both download a cacheable, non-live item and differ only in the
				// autoplay flag, true for 11 and false for 12. Without a connected cache service,
				// the same request is sent as a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the connected cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				// Groups 14 and 15 both start the selected track.
				case 14:
					playTrack(selectedIndex);
					break;
				case 15:
					playTrack(selectedIndex);
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the selected row is the current
					// track of the service's playlist; for any other row nothing is sent.
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (isPlaying) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (isPlaying) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// For the playing track, the service seeks to 0 and the cache progress is
					// reset; for any other row only the cache progress is reset, which needs the
					// cache service. The rows are redrawn only if something was reset.
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
							progressReset = true;
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.setPosition(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getEntry(selectedIndex), 0);
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getEntry(selectedIndex), 0);
								progressReset = true;
							}
						}
						if (progressReset) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file through the service when it is connected, else
					// through a DELETE intent.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(selectedItem.getUri());
							} else {
								Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires their click listeners, applies theme and background, and
	 * restores the saved bundle. It then either asks the playlist manager to load, builds a fixed
	 * playlist from resources, or waits for the manager when it is already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls are inflated from the stub. An inflated id of View.NO_ID keeps the
		// layout's own ids, such as R.id.play.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated != null) {
				// Set color of track title.
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						int color = Color.parseColor("#bebebe");
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// invalid color spec
					}
				}
			} else {
				// With nothing inflated, the stub is hidden.
				stub.setVisibility(View.GONE);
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
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActivityHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, styleFactory.getStyle(this, "classic"));
			ActivityHelper.applyActionBarTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio95848_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as restoring track info, as does a dialog that was
			// showing; either makes the load below ask for a maximum age of 0.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			} else {
				restoringTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		listNeedsRefresh = false;
		// While the manager is busy no new request is sent; its result reaches the manager
		// receiver registered in onStart.
		boolean managerBusy = Audio95848_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio95848_track_types, R.array.Audio95848_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms (24 hours) normally, and 0 when track info was
				// showing or being fetched.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built directly from the four resource arrays and
				// shown at once.
				playlist = new PlaylistExpander(this).setName("Audio95848/playlist_531252_550641_95848")
						.setTracks(this, R.array.Audio95848_track_files, R.array.Audio95848_track_titles, R.array.Audio95848_track_descriptions, R.array.Audio95848_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlayMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setActivityName(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// On a fresh start the expandable flag is recomputed; after recreation it stays as
			// restored from the bundle. The spinner is requested if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95848_track_types, R.array.Audio95848_track_files);
			}
			if (Audio95848_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.initLayout(this, contentLayout);

		StartupHelper.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * Builds entries only for a valid playlist index. Each entry's item id is the row position and
	 * its group id selects the action in onContextItemSelected; track info needs a non-null item,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about box, 2 shows the track info held in the fields, and 3 is the
	 * indeterminate progress shown while the info is fetched. Dialog 2 keeps its inflated view in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoTaskCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share provider receives the text built at menu creation time. The refresh item is kept
	 * only when needRefreshAction is set, and a spinner requested earlier is shown now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent sendIntent = buildShareIntent();
					shareProvider.setShareIntent(sendIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info task and drops references to the service, the pending item and
	 * the background drawable.
	 */
	@SuppressWarnings("deprecation")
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
	 * Plays the row's playlist index, skipping negative values, before the superclass handler
	 * runs.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int currentTrack = listOffset + position;
		if (currentTrack >= 0) {
			playTrack(currentTrack);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle items leave handled false, so they also reach ActivityHelper and the superclass;
	 * repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first, so refreshList can restore it once the expanded
				// playlist arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			if (!ActivityHelper.handleOptionsItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Saves the scroll position and playback state on every pause and clears retainingConfig.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, shoutcast and description sections is shown
	 * with its text when that field is non-empty and hidden otherwise, and the title falls back to
	 * track_has_no_title. For dialog 3, it starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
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
					} else {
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
					} else {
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
					} else {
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
					} else {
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
							// The scroll runnable is posted rather than run directly, so it runs
							// after this preparation finishes.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
							}
						}
					} else {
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
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// A live URI equal to lastBadUri is not fetched again; an empty track is shown
					// instead.
					if (differsFromLastBadUri(item.getUri())) {
						pendingItem = item;
						TrackRequestCallback callback = new TrackRequestCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					} else {
						showTrackInfo(item, PlaybackTrack.empty());
					}
				} else {
					// Asset items are read from an asset file descriptor; other non-live items go
					// to StreamInfoTask by URI.
					pendingItem = item;

					TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String uri = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							String fullPath;
							// E.g. folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no
							// folder, the URI is opened as is.
							if (audioFolder == null || "".equals(audioFolder)) {
								fullPath = uri;
							} else {
								fullPath = audioFolder + "/" + uri;
							}
							task.execute(getAssets().openFd(fullPath));
						} catch (IOException e) {
							// When the asset cannot be opened, the task and pending item are
							// cleared and a deferred runnable takes over on the handler.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new DeferredTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// No pending item, e.g. after it was cleared, posts the error runnable instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleOptions = shuffleMenu.getSubMenu();
			if (shuffleOptions != null) {
				MenuItem checkedShuffleItem = shuffleOptions.findItem(getPlaylistMode() == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatOptions = repeatMenu.getSubMenu();
			if (repeatOptions != null) {
				int itemToCheck;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToCheck = R.id.repeat_mode_all;
						break;
					case OFF:
						itemToCheck = R.id.repeat_mode_off;
						break;
					default:
						itemToCheck = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedSubMenuItem = repeatOptions.findItem(itemToCheck);
				if (checkedSubMenuItem != null) {
					checkedSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: an EXPANDED stored status expands again, and a SAVED one
	 * reloads with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio95848_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, plus listState for onRestoreInstanceState. The
	 * track info scroll offset is refreshed only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is connected or already binding, registers the three
	 * receivers once each, and refreshes the seek bar, which stays disabled until audioService is
	 * set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ActivityHelper.updateActionBar(this.getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlaybackType(this);

		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obnono.kisho.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obnono.kisho.app.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so every start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnono.kisho.app.broadcast.STATE_CHANGED");
			filter.addAction("com.obnono.kisho.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obnono.kisho.app.broadcast.POSITION_CHANGED");
			filter.addAction("com.obnono.kisho.app.broadcast.TRACK_CHANGED");
			filter.addAction("com.obnono.kisho.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio95848AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obnono.kisho.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio95848SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.kisho.app.Audio95848.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio95848PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh task, unbinds and unregisters everything onStart set up, and drops cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio95848_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds when connected or still binding; unbinding a connection that was never bound
		// throws IllegalArgumentException.
		if (serviceConnected || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are found again on next use.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
