/*
 * Removes dialog 3 on the Audio95849 activity and shows the unable_to_get_track_info string as a
 * long toast, leaving the track-info fields untouched.
 */
package com.obnono.kisho.app;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {

    final Audio95849 audio;

    TrackInfoErrorToastRunnable(Audio95849 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
