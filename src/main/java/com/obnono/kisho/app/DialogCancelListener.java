/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, as with the back key.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    DialogCancelListener(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    final Audio95846 activity;
}
