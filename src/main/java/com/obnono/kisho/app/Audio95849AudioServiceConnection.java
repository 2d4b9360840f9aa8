package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio95849 to the audio service and reconciles its playlist with the one the service
 * already holds.
 */
final class Audio95849AudioServiceConnection
	implements ServiceConnection
{
	final Audio95849 activity;

	Audio95849AudioServiceConnection(Audio95849 audio95849)
	{
		activity = audio95849;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.startTimeBlinking();
		// An absent or empty service playlist is replaced by the activity's own; a matching one is
		// adopted, so the activity and its list adapter share the service's instance.
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoPlay(Audio95849.sAutoPlay);
			}
			else if (activity.playlist.isSamePlaylist(servicePlaylist))
			{
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoPlay(Audio95849.sAutoPlay);
				PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			if (activity.restoringListPosition)
				activity.updateListAdapter(activity.getListView());
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.serviceBound = false;
	}
}
