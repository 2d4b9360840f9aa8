package com.obnono.kisho.app;

/**
 * Shows the track-info dialog with only the item's title and description filled in, leaving artist,
 * album, year and shoutcast blank.
 */
final class TrackInfoReadyRunnable implements Runnable {

    final AudioItem item;
    final Audio95849 audio;

    TrackInfoReadyRunnable(Audio95849 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        this.audio.infoLoadTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true while that dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
