/*
 * Removes dialog 3 and clears the activity's pending item and info task. It then fills the
 * track-info fields from the item, resets the scroll to the top, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.obnono.kisho.app;

/**
 * Shows the info dialog with only the title and description, leaving the other fields blank.
 */
final class DeferredTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio95848 audio;

    DeferredTrackInfoRunnable(Audio95848 playerActivity, AudioItem audioItem) {
        this.audio = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
