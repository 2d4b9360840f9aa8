/*
 * Restores the given ScrollView's vertical scroll to the Audio95849 activity's trackInfoScrollY,
 * with the horizontal offset fixed at 0.
 */
package com.obnono.kisho.app;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

    final ScrollView scrollView;
    final Audio95849 audio;

    ScrollToPositionRunnable(Audio95849 audioActivity, ScrollView scrollView) {
        this.audio = audioActivity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
