package com.obnono.kisho.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and reconciles the activity's playlist with the one the
 * service already holds.
 */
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
        activity.audioService = (AudioService)((AudioCacheBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio95846 audio95846 = activity;
        Audio95846.access$4000();
        if(activity.audioService.getState() == PlayerState.Paused)
            Audio95846.access$6800(activity);
        // An absent or empty service playlist is replaced by the activity's own. A matching one is
        // adopted, so the activity and its list adapter share the service's instance. A
        // non-matching, non-empty one is left as it is.
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist1 = activity.audioService.getPlaylist();
            if(playlist1 == null || playlist1.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.preparePlaylist();
                activity.audioService.applySettings(Audio95846.access$4800());
            } else
            if(activity.playlist.matches(playlist1))
            {
                activity.playlist = playlist1;
                activity.audioService.preparePlaylist();
                activity.audioService.applySettings(Audio95846.access$4800());
                Audio95846 audio95846_1 = activity;
                Audio95846.access$4800();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist1);
            }
            Audio95846 audio95846_2 = activity;
            Audio95846.access$4800();
            if(activity.needsSync)
            {
                Audio95846.access$7600(activity);
                Audio95846.access$7700(activity);
            }
        }
        Audio95846.access$7100(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; audioService keeps its last reference, so null checks on it
        // still pass after a disconnect.
        activity.serviceConnected = false;
    }

    final Audio95846 activity;
}
