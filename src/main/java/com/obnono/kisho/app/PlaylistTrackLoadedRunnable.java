/*
 * Removes dialog 3 and lets the activity copy the item and the loaded track into its track-info
 * fields through applyTrackInfo. It then resets the scroll to the top, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.obnono.kisho.app;

/**
 * Shows the info dialog for a loaded track.
 */
final class PlaylistTrackLoadedRunnable implements Runnable {

    final AudioItem item;
    final Audio95849 audio;
    final PlaybackTrack trackInfo;

    PlaylistTrackLoadedRunnable(Audio95849 activity, AudioItem audioItem, PlaybackTrack audioTrack) {
        this.audio = activity;
        this.item = audioItem;
        this.trackInfo = audioTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.applyTrackInfo(this.item, this.trackInfo);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
