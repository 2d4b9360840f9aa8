/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a stored playlist
 * file and checks its age. EXPAND appends tracks from string-array resources to the current
 * playlist and can then save it, and SAVE writes the current playlist to a file. Each outcome goes
 * out as a broadcast, and each status passed to setStatus is committed to private
 * SharedPreferences, so the static is... helpers can report progress without a service instance.
 * The current playlist sits in a static field that outlives the service and is the input EXPAND
 * and SAVE read. CANCEL is acted on in onStartCommand on the main thread, and the worker checks
 * the resulting flags after its steps.
 */
package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95846_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by package callers through the static accessors; it keeps its
     * value after the service is destroyed, until a new playlist is set.
     */
    private static Playlist _currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return _currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread; each load or save replaces the store, so a
     * cancel reaches only the latest one.
     */
    private volatile PlaylistStore _playlistStore;
    private volatile PlaylistExpander _playlistExpander;
    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL reaches this instance each
     * later LOAD or EXPAND it handles ends as cancelled.
     */
    private volatile boolean _cancelRequested = false;

    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    public Audio95846_PlaylistManager() {
        super("Audio95846_PlaylistManager");
    }


    //region playlist loading

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the file is read and fresh; each null return leaves a
        // status saying why: NOT_FOUND, ERROR_LOADING, STALE, or, on cancel, still LOADING.
        try {

            _playlistStore = new PlaylistStore();
            if (_playlistStore == null)
                return null;

            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            long nowDateTime = System.currentTimeMillis();
            _playlistStore.readFromFile(this, filename);
            // A file that holds no JSON is ERROR_LOADING. On cancel the status stays LOADING
            // until the caller stores CANCELLED_LOADING.
            if (_playlistStore.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (_playlistStore.isCancelled() || _playlistStore.isFailed())
                return null;

            // Example: now 5000, stored timestamp 3000, max age 1000 gives a difference of 2000,
            // over 1000, so STALE; a timestamp later than now gives a negative difference and is
            // STALE too; a max age of zero or less skips the check.
            long timeDiff = nowDateTime - _playlistStore.timestamp;
            if (maxAgeMillis > 0) {
                if (timeDiff < 0 || timeDiff > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // FRESH is committed only after createPlaylist returns without throwing.
            Playlist playlist = _playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            // Caught before its parent IOException, so a missing file reports NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Identity check: setting the same instance again leaves the field untouched.
        if (_currentPlaylist == playlist)
            return;

        _currentPlaylist = playlist;
    }

    //endregion


    //region functions

    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing is stored yet; Enum.valueOf throws IllegalArgumentException
        // if the stored text is no PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.obnono.kisho.app.Audio95846.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast; on the SAVE path this happens when nothing has been made current yet.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared store field, so a CANCEL during the write flags this store, while
        // onDestroy leaves it alone because the status is SAVING.
        _playlistStore = new PlaylistStore(playlist);
        if (_playlistStore == null) {
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only if writeToFile returns; any
            // IOException, FileNotFoundException included, goes to the catch instead.
            _playlistStore.writeToFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            //region broadcast saved playlist
            Intent intent = new Intent();
            intent.setAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            //endregion
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //endregion


    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences, so broadcastError sees the new status even when
        // no preferences or editor is available.
        _status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.obnono.kisho.app.Audio95846.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs == null)
            return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the broadcast that usually follows.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from _status, so callers set the failing status before calling this.
        intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.STATUS", _status.name());
        if (filename != null)
            intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the last committed value rather than _status, so they need no running service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //region lifecycle functions

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is flagged only while pending or running and not while the status is SAVING, so
        // a write in progress is left to finish; a pending or running expander is always
        // cancelled.
        if (_status != PlaylistStatus.SAVING && _playlistStore != null && (_playlistStore.isPending() || _playlistStore.isRunning())) {
            _playlistStore.state = CancelState.CANCELLED;
        }
        if (_playlistExpander != null && (_playlistExpander.isPending() || _playlistExpander.isRunning()))
            _playlistExpander.cancel();
        super.onDestroy();
    }

    //endregion


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if ("com.obnono.kisho.app.Audio95846.PlaylistManager.action.LOAD".equals(action)) {

            // Committed first so isLoadingOrExpanding reports the job while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to this default; zero or a negative value turns the age
            // check off in loadPlaylist.
            long maxAge = intent.getLongExtra("com.obnono.kisho.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // check if should cancel / if cancelled
            if (_cancelRequested) {
                // Cancellation is checked after loading, so even a playlist read successfully is
                // dropped here and never becomes current.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Catches a store flagged CANCELLED in onDestroy, which does not set _cancelRequested.
            if ((_playlistStore != null && _playlistStore.isCancelled()) || (_playlistExpander != null && _playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcast the loaded playlist, or a notification that it could not be loaded
            if (playlist != null) {
                if (playlist != null) { // always true
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);
                    newIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                }
            }
            else {
                Intent newIntent = new Intent();
                newIntent.setAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                newIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.STATUS", _status.name());
                newIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(newIntent);
            }
        }
        else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // EXPAND needs a playlist made current by an earlier LOAD or EXPAND; without one the
            // error broadcast carries neither filename nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the later error broadcasts can carry the id after playlist has been set to
            // null.
            String playlistId = playlist.getId();

            // All four array ids must be supplied: the default 0 is not a valid resource id for
            // getStringArray.
            int filesResId = intent.getIntExtra("com.obnono.kisho.app.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.obnono.kisho.app.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrsResId = intent.getIntExtra("com.obnono.kisho.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int tracktypesResId = intent.getIntExtra("com.obnono.kisho.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME");
            boolean save = false;
            // A null filename passes this test; with SAVE_AFTER_EXPANDING true, savePlaylist then
            // rejects it and ends as ERROR_SAVING after the EXPANDED broadcast.
            if (!"".equals(filename) && intent.getBooleanExtra("com.obnono.kisho.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                save = true;

            if (_cancelRequested) {
                // This check runs before any resources are read, so the current playlist stays
                // unchanged.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.getId());
                playlist = null;
                return;
            }
            if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current id and title, copies description,
                    // created time, existing tracks and type, then appends the tracks from the
                    // four arrays; build yields a new Playlist that replaces the local reference.
                    _playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                    if (_playlistExpander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] tracktypes = resources.getStringArray(tracktypesResId);
                        playlist = _playlistExpander.withDescription(playlist.getDescription())
                                .withCreatedTime(playlist.getCreatedTime())
                                .withTracks(playlist.getTracks())
                                .withType(playlist.getType())
                                .addTracks(filenames, titles, descriptions, tracktypes)
                                .build();
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }

            // The expander can be cancelled from the main thread while it builds; the built result
            // is then discarded and the current playlist stays as it was.
            if (_playlistExpander != null && _playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // A following save overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                //region broadcast new playlist
                if (playlist != null) { // always true
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.obnono.kisho.app.Audio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, so receivers reading getCurrentPlaylist
                    // see the expanded playlist.
                    setCurrentPlaylist(playlist);
                    newIntent.putExtra("com.obnono.kisho.app.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                    sendBroadcast(newIntent);
                }
                //endregion

                if (save)
                    savePlaylist(playlist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.action.SAVE".equals(action)) {

            // Writes whatever playlist is current; with none, savePlaylist ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.obnono.kisho.app.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ("com.obnono.kisho.app.Audio95846.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent works through its queue one
        // intent at a time and would reach CANCEL only after the running job; the intent is still
        // queued, where its branch does nothing.
        if (intent != null && "com.obnono.kisho.app.Audio95846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            _cancelRequested = true;
            if (_playlistStore != null)
                _playlistStore.state = CancelState.CANCELLED;
            if (_playlistExpander != null)
                _playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels a store or expander still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
