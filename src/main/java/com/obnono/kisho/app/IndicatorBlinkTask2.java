package com.obnono.kisho.app;

/**
 * Toggles the current-time view on each run, giving a blink; configChanged holds the phase.
 */
final class IndicatorBlinkTask2 implements Runnable
{
    IndicatorBlinkTask2(Audio95847 audio95847)
    {
        activity = audio95847;
    }

    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            // 0 and 4 are View.VISIBLE and View.INVISIBLE.
            if(activity.configChanged)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            boolean visible;
            if(!activity.configChanged)
                visible = true;
            else
                visible = false;
            // The flag flips after every run, so consecutive runs alternate.
            activity.configChanged = visible;
        }
    }

    final Audio95847 activity;
}
