package com.obnono.kisho.app;

import android.content.DialogInterface;

/**
 * Stops an info load in progress when its dialog is cancelled.
 */
final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final AudioActivity audio;

    LoadTaskCancelListener(AudioActivity audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Does nothing when no task exists, so a second cancel is harmless.
        if (this.audio.infoTask != null) {
            // true lets the worker thread be interrupted if it is already running.
            this.audio.infoTask.cancel(true);
            AudioActivity.cancelTrackInfoLoad(this.audio);
            AudioActivity.resetTrackInfoState(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
