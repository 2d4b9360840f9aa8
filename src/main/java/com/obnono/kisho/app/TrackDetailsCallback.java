/*
 * Receives the metadata loaded for one item. It removes dialog 3 and clears the pending item and
 * the info task. It then fills the activity's track-info fields and shows dialog 2 scrolled to the
 * top.
 */
package com.obnono.kisho.app;

final class TrackDetailsCallback implements MetadataCallback {

    final Audio95848 audio;
    final AudioItem item;

    TrackDetailsCallback(final Audio95848 playerActivity, final AudioItem audioItem) {
        this.audio = playerActivity;
        this.item = audioItem;
    }

    @Override
    public void onMetadataLoaded(TrackDetails details) {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year blank instead of failing, so the dialog
        // still opens with the title and description.
        if (null != details) {
            this.audio.trackInfoArtist = details.getArtist();
            this.audio.trackInfoAlbum = details.getAlbum();
            this.audio.trackInfoYear = details.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.infoTask = null;
        this.audio.showDialog(2);
    }
}
