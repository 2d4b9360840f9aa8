/*
 * Restores the given ScrollView's vertical scroll to the Audio95848 activity's trackInfoScrollY,
 * with the horizontal offset fixed at 0.
 */
package com.obnono.kisho.app;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable implements Runnable {

    final ScrollView scrollView;
    final Audio95848 audio;

    TrackInfoScrollRunnable(Audio95848 playerActivity, ScrollView scrollView) {
        this.audio = playerActivity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
