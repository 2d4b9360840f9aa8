package com.obnono.kisho.app;

/**
 * Shows the info dialog with only the title and path, leaving the other fields blank.
 */
final class DeferredTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final PlayerActivity audio;

    DeferredTrackInfoRunnable(PlayerActivity playerActivity, AudioItem audioItem) {
        this.audio = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        PlayerActivity.resetTrackInfoState(this.audio);
        PlayerActivity.cancelTrackInfoLoad(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoPath = this.item.getPath();
        // Runs after every field is assigned, so the view reads these values.
        PlayerActivity.refreshTrackInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
