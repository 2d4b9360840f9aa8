package com.obnono.kisho.app;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The screens name it and give it their tracks and modes; a playlist manager
 * carries an existing playlist over and adds tracks, fetching each podcast feed and adding its
 * episodes in its place. cancel() may come from another thread; the expansion stops at the next
 * feed or episode and build() then gives null, as it does when a feed could not be read.
 */
final class PlaylistExpander {

	private String id;
	private String title;
	private String description = "";
	private long createdTime = System.currentTimeMillis();
	private ExpandMode type = ExpandMode.AUTOMATIC;
	private String activityName;
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private PlayMode playMode = PlayMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private volatile CancelState state = CancelState.PENDING;
	private boolean failed;

	/** A new playlist owned by the given context's class until setActivityName names another. */
	PlaylistExpander(Context context) {
		activityName = context.getClass().getName();
	}

	/** Carries over the playlist of this id and title. */
	PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The name is also the title; its part before '/' is the asset folder. */
	PlaylistExpander setName(String name) {
		id = name;
		title = name;
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
	}

	PlaylistExpander setExpandMode(ExpandMode mode) { type = mode; return this; }
	PlaylistExpander setPlayMode(PlayMode mode) { playMode = mode; return this; }
	PlaylistExpander setRepeatMode(RepeatMode mode) { repeatMode = mode; return this; }
	PlaylistExpander setActivityName(String name) { activityName = name; return this; }
	PlaylistExpander withDescription(String text) { description = text; return this; }
	PlaylistExpander withCreatedTime(long time) { createdTime = time; return this; }
	PlaylistExpander withType(ExpandMode mode) { type = mode; return this; }

	PlaylistExpander withTracks(List<AudioItem> items) {
		tracks = new ArrayList<AudioItem>(items);
		return this;
	}

	/**
	 * Appends the tracks of the four arrays. A podcast feed is fetched and replaced by its
	 * episodes.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		if (state == CancelState.PENDING)
			state = CancelState.RUNNING;
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			TrackType trackType = TrackType.fromWord(trackTypes[i]);
			if (trackType == TrackType.PODCAST)
				addEpisodes(files[i]);
			else
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType, "", "", ""));
		}
		return this;
	}

	private void addEpisodes(String feedUrl) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			TrackTree tree;
			try {
				InputStream in = connection.getInputStream();
				tree = TrackTree.parseFeed(in);
			}
			finally {
				connection.disconnect();
			}
			String site = Uri.parse(feedUrl).getHost();
			for (Object child : tree.root.children) {
				if (isCancelled())
					return;
				TrackInfoHolder episode = (TrackInfoHolder) child;
				if (episode.path != null && episode.path.length() > 0)
					tracks.add(new AudioItem(episode.path, episode.title, episode.description, TrackType.STREAM, episode.artist, episode.album, site));
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			failed = true;
		}
		catch (XmlPullParserException ex) {
			ex.printStackTrace();
			failed = true;
		}
	}

	/** The playlist, or null once cancelled or when a feed failed. */
	Playlist build() {
		if (isCancelled() || failed)
			return null;
		state = CancelState.DONE;
		Playlist playlist = new Playlist(id, title, description, createdTime, type, activityName, tracks);
		playlist.setPlayMode(playMode);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}

	void cancel() { state = CancelState.CANCELLED; }
	boolean isCancelled() { return state == CancelState.CANCELLED; }
	boolean isPending() { return state == CancelState.PENDING; }
	boolean isRunning() { return state == CancelState.RUNNING; }
}
