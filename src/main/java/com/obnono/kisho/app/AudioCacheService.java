package com.obnono.kisho.app;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Caches audio files from the Internet.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * True while a save started by saveCache has not yet reported SAVED, CANCELLED or ERROR to the
	 * saver receiver.
	 */
	boolean saving;
	/**
	 * Specifies that a file is currently being loaded.
	 */
	boolean loading;
	/**
	 * Name of the in-flight save, or "" when none. The saver receiver drops results for any other
	 * name, and saveCache skips a second request for this name.
	 */
	String savingFileName;
	/**
	 * Same rule as savingFileName, applied to the in-flight load.
	 */
	String loadingFileName;
	// File to load once the current save has finished
	String pendingLoadFileName = "";
	// File the current cache was loaded from; it is saved back there on destroy
	String autoSaveFileName = "";
	private AudioCacheLoaderReceiver loadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private FileDownloaderReceiver completedDownloadReceiver;
	/**
	 * Null after onDestroy. Every AudioCacheStore method below then returns an empty default or
	 * does nothing instead of delegating.
	 */
	AudioCacheStore cache;
	private final Handler handler = new Handler();	
	CacheListener listener;
	public AudioCacheService() {
		this.cache = new AudioCacheMap();
	}
	@Override
	public CacheItem getItem(final String key) {
		return cache!=null?cache.getItem(key):CacheItem.empty();
	}
	@Override
	public boolean hasItem(final String key) {
		return cache!=null?cache.hasItem(key):false;
	}
	@Override
	public boolean isCached(final String key) {
		return cache!=null?cache.isCached(key):false;
	}
	@Override
	public CacheState getStatus(final String key) {
		return cache!=null?cache.getStatus(key):CacheState.NONE;
	}
	@Override
	public String getFilePath(final String key) {
		return cache!=null?cache.getFilePath(key):"";
	}
	@Override
	public String getTempPath(final String key) {
		return cache!=null?cache.getTempPath(key):"";
	}
	@Override
	public String generatePath(final String key) {
		return cache!=null?cache.generatePath(key):"";
	}
	@Override
	public String getCacheDirectory() {
		return cache!=null?cache.getCacheDirectory():"";
	}
	@Override
	public void setProgress(final String key, final int progress) {
		if(cache!=null) {
			cache.setProgress(key, progress);
		}
	}
	@Override
	public void setProgressStatus(final String key,
			final int progress, final CacheState status) {
		if(cache!=null) {
			cache.setProgressStatus(key, progress, status);
		}
	}
	@Override
	public void setStatus(final String key, final CacheState state) {
		if(cache!=null) {
			cache.setStatus(key, state);
		}
	}
	@Override
	public void setPath(final String key, final String path) {
		if(cache!=null) {
			cache.setPath(key, path);
		}
	}
	@Override
	public void setCached(final String key, final boolean cached) {
		if(cache!=null) {
			cache.setCached(key, cached);
		}
	}
	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	@Override
	public void onCreate() {
		ConnectivityUtil.init(this);
		// After onDestroy the cache is null, so a recreated service starts from a fresh map.
		// AudioCacheMap.EMPTY is also replaced before the listener is set, so that shared instance
		// never gets this listener.
		if(this.cache==null || this.cache==AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		this.cache.setListener(new ServiceCacheListener(this));
		// Each receiver is registered at most once per instance. onDestroy unregisters it and
		// nulls the field.
		if(this.completedDownloadReceiver==null) {
			// Listen for the FileDownloader's broadcasts
			IntentFilter trackFilter = new IntentFilter("com.example.kisho.app.FileDownloader.broadcast.DOWNLOADED");
			trackFilter.addAction("com.example.kisho.app.FileDownloader.broadcast.DOWNLOADING");
			trackFilter.addAction("com.example.kisho.app.FileDownloader.broadcast.CANCELLED");
			trackFilter.addAction("com.example.kisho.app.FileDownloader.broadcast.ERROR");
			trackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.completedDownloadReceiver = new FileDownloaderReceiver(this);
			if(this.completedDownloadReceiver!=null) {
				this.registerReceiver(this.completedDownloadReceiver, trackFilter);
			}
		}
		if(this.saveReceiver==null) {
			IntentFilter saveFilter = new IntentFilter("com.example.kisho.app.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.example.kisho.app.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.example.kisho.app.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saveReceiver = new AudioCacheSaverReceiver(this);
			if(this.saveReceiver!=null) {
				this.registerReceiver(this.saveReceiver, saveFilter);
				// The save flags start cleared together with registering the receiver that reports
				// save outcomes.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		if(this.loadReceiver==null) {
			IntentFilter loadFilter = new IntentFilter("com.example.kisho.app.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.example.kisho.app.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.example.kisho.app.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loadReceiver = new AudioCacheLoaderReceiver(this);
			if(this.loadReceiver!=null) {
				this.registerReceiver(this.loadReceiver, loadFilter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}
	@Override
	public void onDestroy() {
		if(this.completedDownloadReceiver!=null) {
			this.unregisterReceiver(this.completedDownloadReceiver);
			this.completedDownloadReceiver = null;
		}
		if(this.saveReceiver!=null) {
			this.unregisterReceiver(this.saveReceiver);
			this.saveReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}
		if(this.loadReceiver!=null) {
			this.unregisterReceiver(this.loadReceiver);
			this.loadReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		// The receivers are already unregistered, so the outcome of this save is not observed. It
		// must run before cache is set to null, because saveCache returns early on a null cache.
		// An empty autoSaveFileName (nothing loaded yet) saves nothing.
		this.saveCache(this.autoSaveFileName);
		if(this.cache!=null) {
			this.cache.setListener(null);
		}
		this.cache = null;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.example.kisho.app.AudioCache.action.START")) {
			// Do nothing
		} else if(action.equals("com.example.kisho.app.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(fileName==null || fileName.length()==0) {
				// A missing or empty filename extra falls back to the default cache file.
				fileName = "com.example.kisho.app_cache.dat";
			}
			this.saveCache(fileName);
		} else if(action.equals("com.example.kisho.app.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
			if(fileName==null || fileName.length()==0) {
				fileName = "com.example.kisho.app_cache.dat";
			}
			this.loadCache(fileName);
		} else if(action.equals("com.example.kisho.app.AudioCache.action.SET_ITEM")) {
			// Do nothing
		} else if(action.equals("com.example.kisho.app.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.example.kisho.app.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.kisho.app.extra.AUTOPLAY", false);
			this.downloadAudio(uri, force, autoplay);
		} else if(action.equals("com.example.kisho.app.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.example.kisho.app.extra.FROM_URI");
			this.deleteAudio(uri);
		}
		// Not sticky: if the process is killed, the service is not restarted until another start
		// command arrives.
		return START_NOT_STICKY;
	}
	/**
	 * Download the file specified by the url
	 * @param from the url of the file
	 * @param force Whether to download even if the file is already cached
	 */
	public boolean downloadAudio(final String from, final boolean force, final boolean autoplay) {
		// Returns true when a download was started or the file is already on disk. Returns false
		// with no cache, an empty URI or no connection, and in those cases the status is left
		// unchanged.
		boolean downloading = false;
		if(this.cache==null || from==null || from.length()==0) {
			return downloading;
		}
		// Check if the file already exists
		if(!force && this.cache.isCached(from)) {
			final String path = this.cache.getFilePath(from);
			// The cached flag alone is not enough. If the file is missing from disk, the item is
			// downloaded again.
			if((new File(path)).exists()) {
				// We don't force this file to overwrite an existing file so we stop here
				this.cache.setStatus(from, CacheState.READY);
				final Intent inCache = new Intent();
				inCache.setAction("com.example.kisho.app.AudioCache.broadcast.ALREADY_IN_CACHE");
				// Indicate use of default category
				inCache.addCategory(Intent.CATEGORY_DEFAULT);
				inCache.putExtra("com.example.kisho.app.extra.FROM_URI", from);
				inCache.putExtra("com.example.kisho.app.extra.TO_PATH", path);
				inCache.putExtra("com.example.kisho.app.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(inCache);
				return true;
			}
		}
		// Status, path and cache directory are only touched once a download is actually going to
		// be started.
		if(ConnectivityUtil.isConnected()) {
			// We are definitely downloading
			downloading = true;
			this.cache.setStatus(from, CacheState.QUEUED);
			// Ensure cache directory
		    new File(this.cache.getCacheDirectory()).mkdirs();
			// Generate a filename
			final String path = this.cache.generatePath(from);
			// Set the path
			this.cache.setPath(from, path);
			// Start download
			final Intent download = new Intent(this, FileDownloader.class);
			download.putExtra("com.example.kisho.app.extra.FROM_URI", from);
			// The path is read back from the store after setPath, so the downloader writes
			// wherever the store now maps this key.
			download.putExtra("com.example.kisho.app.extra.TO_PATH", this.cache.getFilePath(from));
			download.putExtra("com.example.kisho.app.extra.ACCEPT_HEADER", "audio/*");
			download.putExtra("com.example.kisho.app.extra.AUTOPLAY", autoplay);
			// force only skips the cache check above. The downloader itself is always told not to
			// overwrite.
			download.putExtra("com.example.kisho.app.extra.OVERWRITE", false);
			ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			download.putStringArrayListExtra("com.example.kisho.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		    this.startService(download);
		}
		return downloading;
	}
	public void cancelDownload(final String uri) {
		if(this.cache==null || uri==null || uri.length()==0) {
			return;
		}
		CacheState status = this.cache.getStatus(uri);
		// Only a DOWNLOADING item is sent a cancel. QUEUED and all other states are left as they
		// are.
		if(status==CacheState.QUEUED) {
			// Queued downloads are not cancelled
		} else if(status==CacheState.DOWNLOADING) {
		    Intent cancel = new Intent(this.getApplicationContext(), FileDownloader.class);
		    cancel.setAction("com.example.kisho.app.FileDownloader.action.CANCEL");
		    cancel.putExtra("com.example.kisho.app.extra.FROM_URI", uri);
		    this.startService(cancel);
		}
	}
	public boolean deleteAudio(final String from) {
		// Returns false and does nothing with no cache, an empty URI, no connection, or an item
		// not marked cached.
		if(this.cache==null || from==null || from.length()==0 || !ConnectivityUtil.isConnected()
				|| !this.cache.isCached(from)) {
			return false;
		}
		final String path = this.cache.getFilePath(from);
		// An item with no recorded path counts as deleted, with nothing to remove.
		if(path==null || path.length()==0) {
			return true;
		}
		// Delete file
		final File f = new File(path);
		if(f.exists()) {
			// Delete the file in the background
			AsyncFileTask task = new AsyncFileTask(new DeleteResultListener(this, from, path));
			task.execute(path);
		} else {
			// File not found, but cache says file has been cached
			// Set as uncached
			this.cache.setCached(from, false);
			this.cache.setStatus(from, CacheState.READY);
		}
		return true;
	}
	/**
	 * Inform listeners that an item has been successfully deleted
	 * @param from
	 * @param path
	 */
	void broadcastDeleted(final String from, final String path) {
		// Create the intent
		final Intent success = new Intent();
		// Specify the action
		success.setAction("com.example.kisho.app.AudioCache.broadcast.DELETED");
		// Indicate use of default category
		success.addCategory(Intent.CATEGORY_DEFAULT);
		success.putExtra("com.example.kisho.app.extra.FROM_URI", from);
		success.putExtra("com.example.kisho.app.extra.TO_PATH", path);
		// Broadcast
		this.sendBroadcast(success);
	}
	/**
	 * Informs any listeners that an error has occurred with a cached file
	 * @param path
	 * @param message
	 */
	void broadcastErrorMessage(final String path, final String message) {
		// Create the intent
		final Intent cacheError = new Intent();
		// Specify the action
		cacheError.setAction("com.example.kisho.app.AudioCache.broadcast.ERROR");
		// Indicate use of default category
		cacheError.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cacheError.putExtra("com.example.kisho.app.extra.ERROR_MESSAGE", message);
		cacheError.putExtra("com.example.kisho.app.extra.FILE", path);
		// Broadcast
		this.sendBroadcast(cacheError);
	}
	/**
	 * Inform any listeners of errors
	 */
	void broadcastError() {
		// Create the intent
		final Intent cacheError = new Intent();
		// Specify the action
		cacheError.setAction("com.example.kisho.app.AudioCache.broadcast.ERROR");
		// Indicate use of default category
		cacheError.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cacheError.putExtra("com.example.kisho.app.extra.FILE", "");
		// Broadcast the error
		this.sendBroadcast(cacheError);
	}
	/**
	 * Informs any listeners that the audio file has been downloaded
	 * @param from
	 * @param path
	 */
	void broadcastDownloaded(final String from, final String path, final boolean autoplay) {
		// Create the intent
		final Intent cached = new Intent();
		// Specify the action
		cached.setAction("com.example.kisho.app.AudioCache.broadcast.DOWNLOADED");
		// Indicate use of default category
		cached.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cached.putExtra("com.example.kisho.app.extra.FROM_URI", from);
		cached.putExtra("com.example.kisho.app.extra.TO_PATH", path);
		cached.putExtra("com.example.kisho.app.extra.AUTOPLAY", autoplay);
		// Broadcast
		this.sendBroadcast(cached);
	}
	void broadcastDownloading(final String from, final String path) {
		// Create the intent
		final Intent downloading = new Intent();
		// Specify the action
		downloading.setAction("com.example.kisho.app.AudioCache.broadcast.DOWNLOADING");
		// Indicate use of default category
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		downloading.putExtra("com.example.kisho.app.extra.FROM_URI", from);
		downloading.putExtra("com.example.kisho.app.extra.TO_PATH", path);
		// Broadcast
		this.sendBroadcast(downloading);
	}
	/**
	 * status must not be null, since its enum name is sent as the STATUS extra.
	 */
	void broadcastStatusChange(final String path, final CacheState status) {
		// Create the intent
		final Intent cacheStatus = new Intent();
		// Specify the action
		cacheStatus.setAction("com.example.kisho.app.AudioCache.broadcast.STATUS_CHANGE");
		// Indicate use of default category
		cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cacheStatus.putExtra("com.example.kisho.app.extra.STATUS", status.name());
		cacheStatus.putExtra("com.example.kisho.app.extra.FILE", path);
		// Broadcast
		this.sendBroadcast(cacheStatus);
	}
	/**
	 * Attempt to save the cache to the given filename
	 * The actual save operation is performed by the AudioCacheSaver service
	 * @param fileName
	 */
	private void saveCache(final String fileName) {
		// Saving does nothing for an empty name or once onDestroy has nulled the cache.
		if(fileName==null || fileName.length()==0 || this.cache==null) {
			return;
		}
		// A save to the file already being saved is not started twice. A save to a different file
		// replaces savingFileName, so results for the earlier save are then ignored.
		if(fileName.equals(this.savingFileName)) {
			return;
		}
		// Hand the cache to the AudioCacheSaver service
		Intent saver = new Intent(this, AudioCacheSaver.class);
		// The store must be an AudioCacheMap here; any other AudioCacheStore throws
		// ClassCastException.
		AudioCacheMap copy = (AudioCacheMap) this.cache;
		saver.putExtra("com.example.kisho.app.extra.AUDIO_CACHE", copy);
		saver.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		this.saving = true;
		this.savingFileName = fileName;
		this.startService(saver);
	}
	/**
	 * Starts an AudioCacheLoader run. The current cache stays in place until the loader receiver
	 * gets LOADED for this same name.
	 */
	void loadCache(final String fileName) {
		if(fileName==null || fileName.length()==0 || this.cache==null) {
			return;
		}
		if(fileName.equals(this.loadingFileName)) {
			return;
		}
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		this.loading = true;
		this.loadingFileName = fileName;
		this.startService(loader);
		// A pending load for this file is now under way, so it is no longer pending.
		if(fileName.equals(this.pendingLoadFileName)) {
			this.pendingLoadFileName = "";
		}
	}
	/**
	 * Load the cache from the given file, saving the currently loaded cache first
	 * @param fileName
	 */
	public void requestLoad(final String fileName) {
		if(fileName==null || fileName.length()==0) {
			return;
		}
		// An empty autoSaveFileName means no file has been loaded yet, so there is nothing to save
		// first.
		String oldFileName = this.autoSaveFileName;
		if(oldFileName==null || oldFileName.length()==0) {
			// We can load the new file now
			this.loadCache(fileName);
		} else {
			// Save the old cache, then load the new one
			if(!fileName.equals(oldFileName)) {
				// We have to save the old file, then load the new one
				this.pendingLoadFileName = fileName;
				// The saver receiver starts the pending load after SAVED, CANCELLED or ERROR, so
				// the new file is loaded even if this save fails.
				this.saveCache(oldFileName);
			} else {
				// We are trying to load the same file
				this.pendingLoadFileName = "";
			}
		}
	}
	void broadcastSaved(String fileName) {
		// Create the intent
		Intent saved = new Intent();
		// Specify the action
		saved.setAction("com.example.kisho.app.AudioCache.broadcast.SAVED");
		// Indicate use of default category
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		saved.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		// Broadcast
		this.sendBroadcast(saved);
	}
	void broadcastLoaded(String fileName) {
		// Create the intent
		final Intent loaded = new Intent();
		// Specify the action
		loaded.setAction("com.example.kisho.app.AudioCache.broadcast.LOADED");
		// Indicate use of default category
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		loaded.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		// Broadcast
		this.sendBroadcast(loaded);
	}
	void broadcastCancelled(String fileName) {
		// Create the intent
		final Intent cancelled = new Intent();
		// Specify the action
		cancelled.setAction("com.example.kisho.app.AudioCache.broadcast.CANCELLED");
		// Indicate use of default category
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cancelled.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		// Broadcast
		this.sendBroadcast(cancelled);
	}
	void broadcastErrorFile(final String path) {
		// Create the intent
		Intent cacheError = new Intent();
		// Specify the action
		cacheError.setAction("com.example.kisho.app.AudioCache.broadcast.ERROR");
		// Indicate use of default category
		cacheError.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach extra data
		cacheError.putExtra("com.example.kisho.app.extra.FILE", path);
		// Broadcast
		this.sendBroadcast(cacheError);
	}
}
