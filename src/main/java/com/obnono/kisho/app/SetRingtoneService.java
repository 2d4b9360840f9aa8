package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item's audio to the public ringtone, notification or alarm folder as a new
 * media store entry and makes it the default sound of that type. Answers with RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.obnono.kisho.app.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.obnono.kisho.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String result = "com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET";
		try {
			String uri = item.getUri();
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			}
			else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			}

			// Assets are opened as folder + "/" + uri, remote files are downloaded
			InputStream in;
			if (item.isAsset()) {
				if (folder != null && !"".equals(folder)) {
					uri = folder + "/" + uri;
				}
				in = getAssets().open(uri);
			}
			else {
				in = new URL(uri).openStream();
			}

			ContentValues values = new ContentValues();
			// The entry names its file in the public folder: by path before Android 10, by folder
			// from then on, where the media store creates the file itself
			if (Build.VERSION.SDK_INT < 29) {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			}
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			// The audio is copied into the entry's file
			OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} catch (IOException e) {
			result = "com.obnono.kisho.app.SetRingtoneService.ERROR";
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
