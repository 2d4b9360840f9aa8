/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. It leaves
 * infoTask and pendingItem as they are.
 */
package com.obnono.kisho.app;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    TrackInfoErrorTask(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio95846 activity;
}
