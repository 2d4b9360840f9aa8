/*
 * Restores the track-info scroll view to the saved vertical offset trackInfoScrollY, with the
 * horizontal offset held at 0.
 */
package com.obnono.kisho.app;

import android.widget.ScrollView;

final class ScrollToPositionTask
    implements Runnable
{

    ScrollToPositionTask(Audio95846 audio95846, ScrollView scrollview)
    {
        activity = audio95846;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio95846 activity;
    final ScrollView scrollView;
}
