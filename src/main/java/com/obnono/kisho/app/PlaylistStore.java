package com.obnono.kisho.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a playlist to a JSON file in the app's files directory, or reads one back together with
 * the file's time stamp. A playlist manager may set state to CANCELLED from another thread.
 */
final class PlaylistStore {

	volatile CancelState state = CancelState.PENDING;
	/** Last modification of the file read, in milliseconds since the epoch. */
	long timestamp;
	private final Playlist playlist;
	private JSONObject json;
	private boolean failed;

	/** A store to read a playlist with. */
	PlaylistStore() {
		this(null);
	}

	/** A store to write the given playlist with. */
	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isPending() { return state == CancelState.PENDING; }
	boolean isRunning() { return state == CancelState.RUNNING; }
	boolean isCancelled() { return state == CancelState.CANCELLED; }
	/** The file was read but holds no JSON object. */
	boolean isFailed() { return failed; }

	/** Throws FileNotFoundException when there is no such file. */
	void readFromFile(Context context, String filename) throws IOException {
		state = CancelState.RUNNING;
		InputStream in = context.openFileInput(filename);
		timestamp = context.getFileStreamPath(filename).lastModified();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
				text.write(buffer, 0, count);
		}
		finally {
			in.close();
		}
		if (isCancelled())
			return;
		try {
			json = new JSONObject(text.toString("UTF-8"));
		}
		catch (JSONException ex) {
			failed = true;
		}
		state = CancelState.DONE;
	}

	/** The playlist read by readFromFile. */
	Playlist createPlaylist(Context context) throws IOException {
		try {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			JSONArray items = json.getJSONArray("tracks");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				tracks.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"), TrackType.valueOf(item.getString("type")), item.getString("name"), item.getString("show"), item.getString("site")));
			}
			Playlist result = new Playlist(json.getString("id"), json.getString("title"), json.getString("description"), json.getLong("createdTime"), ExpandMode.valueOf(json.getString("type")), json.optString("activityName", null), tracks);
			result.setPlayMode(PlayMode.valueOf(json.getString("playMode")));
			result.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			result.setCurrentIndex(json.getInt("currentIndex"));
			return result;
		}
		catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	void writeToFile(Context context, String filename) throws IOException {
		state = CancelState.RUNNING;
		String text;
		try {
			JSONArray items = new JSONArray();
			for (AudioItem track : playlist.tracks) {
				items.put(new JSONObject().put("uri", track.uri).put("title", track.title).put("description", track.description).put("type", track.type.name())
						.put("name", track.name).put("show", track.show).put("site", track.site));
			}
			text = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
					.put("createdTime", playlist.createdTime).put("type", playlist.type.name()).put("activityName", playlist.activityName)
					.put("playMode", playlist.getPlayMode().name()).put("repeatMode", playlist.getRepeatMode().name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", items).toString();
		}
		catch (JSONException ex) {
			throw new IOException(ex);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
		state = CancelState.DONE;
	}
}
