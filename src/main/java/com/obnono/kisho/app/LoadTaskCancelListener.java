/*
 * When its dialog is cancelled, this listener cancels the activity's info load task with
 * interruption, drops the task and its item, and removes dialog 3. If no task is held, it does
 * nothing.
 */
package com.obnono.kisho.app;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio95849 audio;

    LoadTaskCancelListener(Audio95849 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.audio.infoLoadTask != null) {
            this.audio.infoLoadTask.cancel(true);
            this.audio.infoLoadTask = null;
            this.audio.trackInfoItem = null;
            this.audio.removeDialog(3);
        }
    }
}
