package com.obnono.kisho.app;

import android.content.DialogInterface;

/**
 * Stops an info load in progress when its dialog is cancelled.
 */
final class PlaylistTaskCancelListener implements DialogInterface.OnCancelListener {

    final PlayerActivity audio;

    PlaylistTaskCancelListener(PlayerActivity playerActivity) {
        this.audio = playerActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Does nothing when no task exists, so a second cancel is harmless.
        if (this.audio.infoTask != null) {
            // true lets the worker thread be interrupted if it is already running.
            this.audio.infoTask.cancel(true);
            PlayerActivity.cancelTrackInfoLoad(this.audio);
            PlayerActivity.resetTrackInfoState(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
