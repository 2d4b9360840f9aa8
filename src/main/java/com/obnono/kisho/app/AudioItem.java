package com.obnono.kisho.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset's file name inside the playlist folder, or a URL),
 * title, description, type and the name, show and site shown in the share text.
 */
final class AudioItem implements Parcelable {

	/**
	 * A download of the item's file: complete once all of its length has arrived. Only the cache
	 * context-menu groups, which are never added to the menu, would record one.
	 */
	static final class Download {
		long length;
		long received;

		boolean isComplete() {
			return length > 0 && received >= length;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM, "", "", "");

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	final String name;
	final String show;
	final String site;
	Download download;

	AudioItem(String uri, String title, String description, TrackType type, String name, String show, String site) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.name = name;
		this.show = show;
		this.site = site;
	}

	/** The item that matches no track, for a service holding another playlist. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	String getUri() { return uri; }
	String getTitle() { return title; }
	String getDescription() { return description; }
	TrackType getType() { return type; }
	String getName() { return name; }
	String getShow() { return show; }
	String getSite() { return site; }
	boolean hasDownload() { return download != null; }
	Download getDownload() { return download; }

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Remote files can be downloaded into the cache; assets and live streams cannot. */
	boolean isCacheable() {
		return type == TrackType.STREAM;
	}

	/** Shared and now-playing texts name the URI of anything that is not a bundled asset. */
	boolean showsUri() {
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { uri, title, description, type.name(), name, show, site });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			return new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[3]), s[4], s[5], s[6]);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
