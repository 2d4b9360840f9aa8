package com.obnono.kisho.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist in the screen's row layout: title and description of each track, the
 * current track's title in bold. Positions are playlist indices.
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
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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
		TextView titleText = (TextView) row.findViewById(android.R.id.text1);
		TextView descriptionText = (TextView) row.findViewById(android.R.id.text2);
		if (item != null) {
			if (titleText != null) {
				titleText.setText(item.getTitle());
				titleText.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
			}
			if (descriptionText != null) {
				descriptionText.setText(item.getDescription());
			}
		}
		return row;
	}
}
