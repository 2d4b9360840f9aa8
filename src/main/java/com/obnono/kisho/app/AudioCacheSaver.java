/*
 * Saves a cache map by flattening it into a Parcel and writing the marshalled bytes to a private
 * file. The broadcast carries the file name, so AudioCacheSaverReceiver can match it to the save
 * in progress.
 */
package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private files, then
 * broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.example.kisho.app.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.example.kisho.app.extra.AUDIO_CACHE");
		final Intent result = new Intent("com.example.kisho.app.AudioCacheSaver.broadcast.SAVED");
		final Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
			FileOutputStream out = this.openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch(IOException e) {
			result.setAction("com.example.kisho.app.AudioCacheSaver.broadcast.ERROR");
		} finally {
			// Runs whether or not the write succeeded, so the obtained parcel is always returned
			// to the pool.
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.kisho.app.extra.FILENAME", fileName);
		this.sendBroadcast(result);
	}
}
