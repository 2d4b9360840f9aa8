/*
 * Marks track info as not showing on the Audio95848 activity when the dialog it listens to is
 * cancelled.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio95848 audio;

    TrackInfoCancelListener(Audio95848 playerActivity) {
        this.audio = playerActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
