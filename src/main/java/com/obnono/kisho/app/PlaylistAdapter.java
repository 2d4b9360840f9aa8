/*
 * Feeds a list view from a Playlist: row count and items come from the playlist, each row is
 * inflated once from the given layout and then reused, and setPlaylist swaps the source and makes
 * the view ask again.
 */
package com.obnono.kisho.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist in the screen's row layout: title and description of each track, and the
 * marker on the current track. Positions are playlist indices.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the list would keep its old row count and stale rows after the swap.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no playlist the list shows no rows, and getItem below answers null.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
		}
		AudioItem item = (AudioItem) getItem(position);
		if (item != null) {
			((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
			((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
			// The current index is -1 before anything plays and matches no position, so no marker
			// shows; INVISIBLE rather than GONE keeps the marker's space in every row.
			row.findViewById(R.id.current_track_marker).setVisibility(
					position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
		}
		return row;
	}
}
