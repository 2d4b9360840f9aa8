package com.obnono.kisho.app;

import android.view.View;

/**
 * Toggles the current-time view on each run, giving a blink; currentTimeHidden holds the phase.
 */
final class IndicatorBlinkTask
    implements Runnable
{

    IndicatorBlinkTask(Audio95846 audio95846)
    {
        activity = audio95846;
    }

    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            if(activity.currentTimeHidden)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            // The flag flips after every run, so consecutive runs alternate.
            activity.currentTimeHidden = !activity.currentTimeHidden;
        }
    }

    final Audio95846 activity;
}
