package com.obnono.kisho.app;

/**
 * Shows the track-info dialog with only the item's title and path filled in, leaving artist,
 * album, year and shoutcast blank.
 */
final class TrackInfoReadyRunnable implements Runnable {

    final AudioItem item;
    final AudioActivity audio;

    TrackInfoReadyRunnable(AudioActivity audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.audio.removeDialog(3);
        AudioActivity.resetTrackInfoState(this.audio);
        AudioActivity.cancelTrackInfoLoad(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoPath = this.item.getPath();
        // Runs after every field is assigned, so the view reads this item's values.
        AudioActivity.refreshTrackInfoView(this.audio);
        // Set before showDialog(2) so the flag is already true while that dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
