/*
 * Clears showingTrackInfo when a dialog button is clicked. The which argument is ignored, so every
 * button has the same effect.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class DialogOkListener
    implements android.content.DialogInterface.OnClickListener
{

    DialogOkListener(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        activity.showingTrackInfo = false;
    }

    final Audio95846 activity;
}
