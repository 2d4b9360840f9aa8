/*
 * Clears the Audio95849 activity's showingTrackInfo flag when any button of its dialog is clicked;
 * the button index is ignored.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class LoadDismissClickListener implements DialogInterface.OnClickListener {

    final Audio95849 audio;

    LoadDismissClickListener(Audio95849 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.audio.showingTrackInfo = false;
    }
}
