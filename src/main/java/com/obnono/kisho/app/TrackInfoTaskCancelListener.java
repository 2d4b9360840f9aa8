/*
 * When its dialog is cancelled, this listener cancels the activity's info task with interruption,
 * drops the task and the pending item, and removes dialog 3. If no task is held, nothing happens.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class TrackInfoTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio95848 audio;

    TrackInfoTaskCancelListener(Audio95848 playerActivity) {
        this.audio = playerActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            this.audio.infoTask = null;
            this.audio.pendingItem = null;
            this.audio.removeDialog(3);
        }
    }
}
