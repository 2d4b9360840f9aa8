/*
 * Clears the Audio95848 activity's showingTrackInfo flag when any button on its dialog is clicked,
 * whatever index is passed.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio95848 audio;

    TrackInfoOkListener(Audio95848 playerActivity) {
        this.audio = playerActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.audio.showingTrackInfo = false;
    }
}
