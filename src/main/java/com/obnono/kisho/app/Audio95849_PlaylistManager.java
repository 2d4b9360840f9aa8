package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only one episode playlist is loaded/cached/expanded/saved at a time.
 * If you need to switch to another episode playlist, make sure to first load it again.
 * This service should not run in a separate process, since the current playlist is kept in a
 * static field shared with the activities of the same process.
 */
public class Audio95849_PlaylistManager extends IntentService {

   public static final String ACTION_CANCEL =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.action.CANCEL";
   public static final String ACTION_EXPAND =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.action.EXPAND";
   private static final String ACTION_LOAD =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.action.SAVE";
   public static final String BROADCAST_ERROR =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_LOADED =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED =
      "com.obnono.kisho.app.Audio95849.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.obnono.kisho.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME =
      "com.obnono.kisho.app.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID =
      "com.obnono.kisho.app.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.obnono.kisho.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =
      "com.obnono.kisho.app.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.obnono.kisho.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_TITLES_RES_ID =
      "com.obnono.kisho.app.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.obnono.kisho.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS = "com.obnono.kisho.app.PlaylistManager.extra.STATUS";
   /** name of the shared preferences holding the status of the service */
   private static final String PREFS_NAME =
      "com.obnono.kisho.app.Audio95849.PlaylistManager";
   /** key of the status in the shared preferences */
   private static final String PREF_STATUS = "STATUS";
   /** default maximum age of a loaded playlist file: one day */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
   /** the playlist currently being worked on, safe for all Activities in same application/process
    * to access this without recreating it and reloading it each time
    */
   private static Playlist currentPlaylist;
   /**
    * Set only from onStartCommand on the main thread and read on the worker thread. Once set, it
    * stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /** object for storing a playlist in files */
   private volatile PlaylistStore playlistStore;
   /** object for expanding a playlist*/
   private volatile PlaylistExpander expander;
   /** current status of processing by the service */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio95849_PlaylistManager() {
      // The name is used for the IntentService worker thread.
      super("Audio95849_PlaylistManager");
   }

   /**
    * returns the playlist that was last used by this or another instance of the service
    * @return last episode playlist used
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * loads the playlist from file.
    * @param filename name of the file to load the playlist from
    * @param maxAgeMillisecs the playlist is considered stale if its file was last modified more
    *                        than this number of milliseconds before the current time.
    *                        Set this value to 0 or less to disable this check.
    * @return Playlist loaded from file, or null if it could not be loaded
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist returnPlaylist = null;

      playlistStore = new PlaylistStore();

      if (playlistStore != null) {
         try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the file's age.
            long currentTimeMillis = System.currentTimeMillis();

            playlistStore.readFromFile(this, filename);
            // A file that holds no JSON is ERROR_LOADING. On cancel no status is set here: it
            // stays LOADING until the caller stores CANCELLED_LOADING. Both return null.
            if (playlistStore.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
               long ageDiff = currentTimeMillis - playlistStore.timestamp;
               //if file too old compared to maximum allowed age, then consider it stale
               if (maxAgeMillisecs > 0 && (ageDiff < 0 || ageDiff > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  returnPlaylist = playlistStore.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return returnPlaylist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs =
         context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

      if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
         // The status is stored by its enum name, so the stored string must match a PlaylistStatus
         // constant or valueOf throws.
         retVal =
            PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
               PlaylistStatus.UNKNOWN.name()));
      }
      return retVal;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * saves the playlist to file and broadcasts the result
    * @param playlist playlist to save
    * @param filename name of the file to use for the playlist
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // Null or empty input is reported as ERROR_SAVING without touching any file. filename may be
      // null in the error broadcast.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);

         playlistStore = new PlaylistStore(playlist);

         if (playlistStore != null) {
            try {
               playlistStore.writeToFile(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent stateChangeIntent = new Intent();

               stateChangeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
               stateChangeIntent.putExtra(EXTRA_FILENAME, filename);

               sendBroadcast(stateChangeIntent);
            }
            catch (IOException ioe) {
               ioe.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Every broadcastError call comes after setStatus, because the error intent reports the status
    * field as EXTRA_STATUS.
    */
   private void setStatus(PlaylistStatus status) {
      SharedPreferences sharedPrefs =
         getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

      this.status = status;

      if (sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();

         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            // commit() writes synchronously, so readStatus in other components sees the new status
            // as soon as this returns.
            editor.commit();
         }
      }
   }

   /**
    * broadcasts an error intent with the details returned so that the calling activity can respond
    * appropriately
    * @param filename name of file where episode playlist was being loaded or saved. It is null if
    *                 the error pertains to an expansion.
    * @param playlistId id of playlist being expanded. It is null unless the error pertains to an
    *                   expansion.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent stateChangeIntent = new Intent();

      stateChangeIntent.setAction(BROADCAST_ERROR);
      stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
      stateChangeIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         stateChangeIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         stateChangeIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(stateChangeIntent);
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * These checks read the persisted status, not the field, so activities can query it without a
    * reference to the service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A store that is saving is left running, so the playlist file is not cut off part way
      // through a write. Loads and expansions are cancelled.
      if (status != PlaylistStatus.SAVING && playlistStore != null
               && (playlistStore.isRunning() || playlistStore.isPending())) {
         playlistStore.state = CancelState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist loadedPlaylist = null;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

               if (cancelled || ((playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null) {
                  if (loadedPlaylist != null) {
                     Intent stateChangeIntent = new Intent();

                     stateChangeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The shared playlist is replaced only on a successful load, and before the
                     // broadcast, so receivers calling getCurrentPlaylist() get the new one.
                     currentPlaylist = loadedPlaylist;
                     stateChangeIntent.putExtra(EXTRA_FILENAME, filename);

                     sendBroadcast(stateChangeIntent);
                  }
               }
               else {
                  // Reached when the file was missing, stale or unreadable. EXTRA_STATUS tells the
                  // receiver which of these happened.
                  Intent stateChangeIntent = new Intent();

                  stateChangeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  stateChangeIntent.putExtra(EXTRA_STATUS, status.name());
                  stateChangeIntent.putExtra(EXTRA_FILENAME, filename);

                  sendBroadcast(stateChangeIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            //prepare for a full expansion
            Playlist playlistExpanded = null;
            // The static playlist is read once into a local, so a setCurrentPlaylist() from
            // another thread does not change the playlist in the middle of an expansion.
            Playlist workPlaylist = currentPlaylist;
            Resources resources = null;

            if (workPlaylist != null) {
               String playlistId = workPlaylist.getId();
               int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A null filename with the flag set still
               // reaches savePlaylist, which reports ERROR_SAVING.
               boolean saveAfterExpanding =
                  !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, workPlaylist.getId());
               }
               else if (workPlaylist != null) {

                  resources = getResources();

                  if (resources != null) {
                     expander = new PlaylistExpander(
                              workPlaylist.getId(),
                              workPlaylist.getTitle());

                     if (expander != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        // All four resource id extras must name string-array resources. Each one
                        // defaults to 0 when missing, and 0 is not a valid resource id.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        //do the required expansion
                        playlistExpanded =
                           expander.withDescription(workPlaylist.getDescription())
                              .withCreatedTime(workPlaylist.getCreatedTime())
                              .withTracks(workPlaylist.getTracks())
                              .withType(workPlaylist.getType())
                              .addTracks(
                              files,
                              titles,
                              descriptions,
                              trackTypes)
                              .build();
                     }
                  }
               }

               // A cancel from onStartCommand reaches this check through the expander. It takes
               // precedence over any partial result.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlistExpanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (playlistExpanded != null) {
                     Intent stateChangeIntent = new Intent();

                     stateChangeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // As with loading, the shared playlist is swapped in before the broadcast. A
                     // save, if requested, uses the same expanded playlist.
                     currentPlaylist = playlistExpanded;
                     stateChangeIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.getId());

                     sendBroadcast(stateChangeIntent);
                  }

                  if (saveAfterExpanding) {
                     savePlaylist(playlistExpanded, filename);
                  }
               }
               else if (!cancelled) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               // Expanding needs a playlist already loaded into currentPlaylist. Without one, the
               // error carries neither filename nor playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist so that isSavingOrExpanding() is already true
            // while the input is checked.
            setStatus(PlaylistStatus.SAVING);
            final Playlist workPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(workPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            //cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            // Cancelling happens here rather than in onHandleIntent because IntentService runs
            // queued intents one at a time on its worker thread, so a CANCEL intent would
            // otherwise only be seen after the work it should stop. This method runs on the main
            // thread as soon as the intent arrives, which is why the flags it sets are volatile.
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.state = CancelState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // stopSelf() leads to onDestroy(), which also cancels whatever store or expander is
            // still running or pending.
            stopSelf();
         }
      }
      // The super call is still needed for every action, because it queues the intent for
      // onHandleIntent. A queued CANCEL then does nothing there.
      return super.onStartCommand(intent, flags, startId);
   }
}
