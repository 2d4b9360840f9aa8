/*
 * When the processing dialog is cancelled, stops the running info task, clears it and pendingItem,
 * and removes dialog 3.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class ProcessingCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    ProcessingCancelListener(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // With no task set, nothing happens, and dialog 3 is not removed either.
        if(activity.infoTask != null)
        {
            // cancel(true) allows the task's background thread to be interrupted.
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio95846 activity;
}
