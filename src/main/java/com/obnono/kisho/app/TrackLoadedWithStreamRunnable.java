package com.obnono.kisho.app;

/**
 * Shows the info dialog for a loaded track, then starts caching that item.
 */
final class TrackLoadedWithStreamRunnable implements Runnable {

    final PlaybackTrack trackInfo;
    final AudioItem item;
    final PlayerActivity audio;

    TrackLoadedWithStreamRunnable(PlayerActivity audioActivity, AudioItem audioItem, PlaybackTrack audioTrack) {
        this.audio = audioActivity;
        this.item = audioItem;
        this.trackInfo = audioTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        PlayerActivity.showTrackInfo(this.audio, this.item, this.trackInfo);
        PlayerActivity.refreshTrackInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        // The dialog is shown before caching starts, so the info appears without waiting on the
        // cache call.
        this.audio.showDialog(2);
        PlayerActivity.startCaching(this.audio, this.item.getKey());
    }
}
