/*
 * Binds the activity to the audio service. On connect it stores the service, marks it connected,
 * syncs the seek bar and starts the time blink if the service is paused, then reconciles
 * playlists. If the service has no playlist, it is given the activity's playlist; if both describe
 * the same playlist, the activity adopts the service's instance so both share one object. A
 * disconnect only clears the connected flag.
 */
package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
    implements ServiceConnection
{

    AudioServiceConnection(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        // A paused service restarts the blink, so the paused state shows again after reconnecting.
        if(activity.audioService.getState() == PlayerState.Paused)
            activity.startTimeBlinking();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced. A different non-empty playlist is
            // left untouched, so the service keeps its own list.
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                // The auto-play setting comes from the static firstRun flag, not from the current
                // service state.
                activity.audioService.setAutoPlay(Audio95846.firstRun);
            } else
            if(activity.playlist.isSamePlaylist(servicePlaylist))
            {
                // Taking the service's instance and pointing the adapter at it makes the list show
                // the same object that the service changes.
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setAutoPlay(Audio95846.firstRun);
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(servicePlaylist);
            }
            // needsSync triggers a list refresh whichever playlist branch ran, including when
            // neither did.
            if(activity.needsSync)
            {
                activity.refreshListView(activity.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceConnected = false;
    }

    final Audio95846 activity;
}
