package com.obnono.kisho.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. The file is written next to TO_PATH
 * and moved there once complete.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.example.kisho.app.FileDownloader.action.CANCEL";
	private static final String FROM_URI = "com.example.kisho.app.extra.FROM_URI";
	/**
	 * URIs whose downloads stop, from the moment CANCEL arrives until its turn in the queue comes.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here, because the download it stops is running on the queue's thread
		if(CANCEL.equals(intent.getAction())) {
			this.cancelled.add(intent.getStringExtra(FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from = intent.getStringExtra(FROM_URI);
		if(CANCEL.equals(intent.getAction())) {
			// Every download of this URI queued before the cancel is over
			this.cancelled.remove(from);
			return;
		}
		final File file = new File(intent.getStringExtra("com.example.kisho.app.extra.TO_PATH"));
		final File temp = new File(file.getPath() + ".tmp");
		this.broadcast(intent, "DOWNLOADING", null);
		if(file.exists() && !intent.getBooleanExtra("com.example.kisho.app.extra.OVERWRITE", false)) {
			this.broadcast(intent, "ERROR", "File exists: " + file);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			final String accept = intent.getStringExtra("com.example.kisho.app.extra.ACCEPT_HEADER");
			if(accept!=null) {
				connection.setRequestProperty("Accept", accept);
			}
			if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				this.broadcast(intent, "ERROR", "HTTP " + connection.getResponseCode() + " for " + from);
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.example.kisho.app.extra.UNACCEPTABLE_MIME_TYPES");
			if(type!=null && unacceptables!=null && unacceptables.contains(type.split(";")[0].trim().toLowerCase())) {
				this.broadcast(intent, "ERROR", "Unacceptable MIME type " + type + " for " + from);
				return;
			}
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				for(int n = in.read(buffer); n!=-1 && !this.cancelled.contains(from); n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if(this.cancelled.contains(from)) {
				temp.delete();
				this.broadcast(intent, "CANCELLED", null);
			} else if(temp.renameTo(file)) {
				this.broadcast(intent, "DOWNLOADED", null);
			} else {
				throw new IOException("Cannot move " + temp + " to " + file);
			}
		} catch(IOException e) {
			temp.delete();
			this.broadcast(intent, "ERROR", e.toString());
		} finally {
			if(connection!=null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Broadcasts the event with the request's extras (FROM_URI, TO_PATH, AUTOPLAY...) and, for
	 * ERROR, the message.
	 */
	private void broadcast(final Intent request, final String event, final String message) {
		final Intent status = new Intent("com.example.kisho.app.FileDownloader.broadcast." + event);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtras(request);
		if(message!=null) {
			status.putExtra("com.example.kisho.app.extra.ERROR_MESSAGE", message);
		}
		this.sendBroadcast(status);
	}
}
