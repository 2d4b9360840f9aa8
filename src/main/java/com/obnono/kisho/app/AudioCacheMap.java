package com.obnono.kisho.app;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from key to CacheItem. It is Parcelable, so that it travels to
 * AudioCacheSaver and back from AudioCacheLoader; the listener does not travel with it.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	AudioCacheMap() {
	}

	/**
	 * The item for the key, created when a setter is first called for it.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item==null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item!=null?item:CacheItem.empty();
	}
	@Override
	public boolean hasItem(String key) {
		return items.containsKey(key);
	}
	@Override
	public boolean isCached(String key) {
		return getItem(key).isCached();
	}
	@Override
	public CacheState getStatus(String key) {
		return getItem(key).getState();
	}
	@Override
	public String getFilePath(String key) {
		return getItem(key).path;
	}
	/**
	 * Where FileDownloader writes the file until it is complete.
	 */
	@Override
	public String getTempPath(String key) {
		return getFilePath(key) + ".tmp";
	}
	/**
	 * A path in the cache directory named after the key's hash, numbered on when that file exists.
	 */
	@Override
	public String generatePath(String key) {
		String base = getCacheDirectory() + "/" + Integer.toHexString(key.hashCode());
		String path = base;
		for(int i = 1; new File(path).exists(); i++) {
			path = base + "-" + i;
		}
		return path;
	}
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obnono.kisho.app/cache").getPath();
	}
	@Override
	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}
	@Override
	public void setProgressStatus(String key, int progress, CacheState status) {
		setProgress(key, progress);
		setStatus(key, status);
	}
	/**
	 * Tells the listener when the state changes.
	 */
	@Override
	public void setStatus(String key, CacheState status) {
		CacheItem item = item(key);
		if(item.state!=status) {
			item.state = status;
			if(listener!=null) {
				listener.onStatusChanged(key, status);
			}
		}
	}
	@Override
	public void setPath(String key, String path) {
		item(key).path = path;
	}
	@Override
	public void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.cached?1:0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for(int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheState.valueOf(in.readString());
				item.cached = in.readInt()!=0;
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
