package com.obnono.kisho.app;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its cursor (current index), play and repeat modes and the audio
 * service's player state. In shuffle mode the cursor moves through a shuffle order kept apart from
 * the list order, so the list shows the tracks as they are listed. Built by PlaylistExpander.
 */
final class Playlist {

	/** The name, e.g. "Audio95846/playlist_…": the asset folder, '/', the list's own name. */
	final String id;
	final String title;
	final String description;
	final long createdTime;
	final ExpandMode type;
	final String activityName;
	final List<AudioItem> tracks;

	private PlayMode playMode = PlayMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	/** Track indexes in shuffled playing order; built by shuffle(). */
	private List<Integer> shuffleOrder;

	Playlist(String id, String title, String description, long createdTime, ExpandMode type, String activityName, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.createdTime = createdTime;
		this.type = type;
		this.activityName = activityName;
		this.tracks = tracks;
	}

	/** True when any track of the arrays is a podcast feed that needs expanding into episodes. */
	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		String[] files = resources.getStringArray(trackFilesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromWord(types[i]) == TrackType.PODCAST && files[i].length() > 0)
				return true;
		}
		return false;
	}

	String getId() { return id; }
	String getTitle() { return title; }
	String getDescription() { return description; }
	long getCreatedTime() { return createdTime; }
	ExpandMode getType() { return type; }
	List<AudioItem> getTracks() { return tracks; }
	int size() { return tracks.size(); }
	int getCurrentIndex() { return currentIndex; }
	PlayMode getPlayMode() { return playMode; }
	RepeatMode getRepeatMode() { return repeatMode; }
	PlayerState getPlayerState() { return playerState; }
	void setPlayerState(PlayerState state) { playerState = state; }
	void setRepeatMode(RepeatMode mode) { repeatMode = mode; }
	void setPlayMode(PlayMode mode) { playMode = mode; }

	/** The asset folder: the part of the name before '/', or "" when there is none. */
	String getFolder() {
		int slash = id.indexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The URI of the item at index, also its key in the audio cache. */
	String getEntry(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	int indexOfItem(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	/** The same list (same name), whatever its tracks, order and cursor now are. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same tracks in the same list order. */
	boolean hasSameTracks(Playlist other) {
		if (other == null || other.tracks.size() != tracks.size())
			return false;
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameAs(other.tracks.get(i)))
				return false;
		}
		return true;
	}

	/** The same list with the same tracks in the same order. */
	boolean isEqualTo(Object other) {
		return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameTracks((Playlist) other));
	}

	/** New random playing order. The current track, if any, comes first in it. */
	void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			if (i != currentIndex)
				shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
		if (isValidIndex(currentIndex))
			shuffleOrder.add(0, currentIndex);
	}

	/** Index of the track at a position of the playing order. */
	private int trackAt(int position) {
		if (playMode != PlayMode.SHUFFLE)
			return position;
		if (shuffleOrder == null || shuffleOrder.size() != tracks.size())
			shuffle();
		return shuffleOrder.get(position);
	}

	private int currentPosition() {
		if (playMode != PlayMode.SHUFFLE || currentIndex == -1)
			return currentIndex;
		trackAt(0);
		return shuffleOrder.indexOf(currentIndex);
	}

	/**
	 * Steps to the next track of the playing order. A track that ended stays current when one
	 * track repeats; past the last track the cursor wraps when all tracks repeat and otherwise
	 * stays. Returns false when there is no next track to play.
	 */
	boolean next(AdvanceReason reason) {
		if (tracks.isEmpty())
			return false;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		int position = currentPosition() + 1;
		if (position >= tracks.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Steps back in the playing order; before the first track it wraps when all tracks repeat. */
	void previous() {
		if (tracks.isEmpty())
			return;
		int position = currentPosition() - 1;
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
		currentIndex = trackAt(position);
	}
}
