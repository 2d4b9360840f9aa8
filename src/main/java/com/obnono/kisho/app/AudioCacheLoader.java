package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the named file, then broadcasts LOADED with
 * it, or ERROR, with that name. A file never saved yet loads as an empty store.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
		final Intent result = new Intent("com.example.kisho.app.AudioCacheLoader.broadcast.LOADED");
		final File file = this.getFileStreamPath(fileName);
		final Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if(file.exists()) {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			result.putExtra("com.example.kisho.app.extra.AUDIO_CACHE", cache);
		} catch(IOException | RuntimeException e) {
			// Unreadable or not a saved cache
			result.setAction("com.example.kisho.app.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		this.sendBroadcast(result);
	}
}
