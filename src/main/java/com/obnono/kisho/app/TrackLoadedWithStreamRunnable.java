/*
 * Removes dialog 3 and has the activity copy the item and the loaded track into its track-info
 * fields through fillTrackInfo. It then resets the scroll to the top, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.obnono.kisho.app;

/**
 * Shows the info dialog for a loaded track.
 */
final class TrackLoadedWithStreamRunnable implements Runnable {

    final PlaybackTrack trackInfo;
    final AudioItem item;
    final Audio95848 audio;

    TrackLoadedWithStreamRunnable(Audio95848 audioActivity, AudioItem audioItem, PlaybackTrack audioTrack) {
        this.audio = audioActivity;
        this.item = audioItem;
        this.trackInfo = audioTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.fillTrackInfo(this.item, this.trackInfo);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
