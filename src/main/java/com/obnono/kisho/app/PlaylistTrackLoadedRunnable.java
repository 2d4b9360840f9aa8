package com.obnono.kisho.app;

/**
 * Shows the info dialog for a loaded track, then starts caching that item.
 */
final class PlaylistTrackLoadedRunnable implements Runnable {

    final AudioItem item;
    final PlaylistActivity audio;
    final PlaybackTrack trackInfo;

    PlaylistTrackLoadedRunnable(PlaylistActivity activity, AudioItem audioItem, PlaybackTrack audioTrack) {
        this.audio = activity;
        this.item = audioItem;
        this.trackInfo = audioTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        PlaylistActivity.applyTrackInfo(this.audio, this.item, this.trackInfo);
        PlaylistActivity.refreshTrackInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        // The dialog is shown before caching starts, so the info appears without waiting on the
        // cache call.
        this.audio.showDialog(2);
        PlaylistActivity.startCaching(this.audio, this.item.getKey());
    }
}
