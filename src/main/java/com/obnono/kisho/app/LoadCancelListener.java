package com.obnono.kisho.app;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled, for example with the back key.
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final AudioActivity audio;

    LoadCancelListener(AudioActivity audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
