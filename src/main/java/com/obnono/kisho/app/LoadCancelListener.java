/*
 * Clears the Audio95849 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled, for example by the Back key.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio95849 audio;

    LoadCancelListener(Audio95849 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
