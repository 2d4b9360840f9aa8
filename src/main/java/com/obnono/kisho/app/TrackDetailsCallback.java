package com.obnono.kisho.app;

/**
 * Fills the info dialog from track details; null details leave artist, album and year blank.
 */
final class TrackDetailsCallback implements MetadataCallback {

    final PlayerActivity audio;
    final AudioItem item;

    TrackDetailsCallback(final PlayerActivity playerActivity, final AudioItem audioItem) {
        this.audio = playerActivity;
        this.item = audioItem;
    }

    @Override
    public void onTrackDetails(TrackDetails details) {
        this.audio.removeDialog(3);
        // Reset runs before the fields are set, so they keep this item's values.
        PlayerActivity.resetTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        if (null != details) {
            this.audio.trackInfoArtist = details.getArtist();
            this.audio.trackInfoAlbum = details.getAlbum();
            this.audio.trackInfoYear = details.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank here, even when details exist.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoPath = this.item.getPath();
        // Runs after every field is assigned, so the view reads this item's values.
        PlayerActivity.refreshTrackInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        PlayerActivity.cancelTrackInfoLoad(this.audio);
        this.audio.showDialog(2);
    }
}
