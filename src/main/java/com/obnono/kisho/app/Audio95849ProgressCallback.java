package com.obnono.kisho.app;

import android.view.View;

/**
 * The blink tick of Audio95849's current-time view: shows or hides it on each run;
 * currentTimeHidden holds the phase.
 */
final class Audio95849ProgressCallback
	implements Runnable
{
	final Audio95849 activity;

	Audio95849ProgressCallback(Audio95849 audio95849)
	{
		activity = audio95849;
	}

	@Override
	public final void run()
	{
		if (activity.currentTimeView != null)
		{
			activity.currentTimeView.setVisibility(activity.currentTimeHidden ? View.VISIBLE : View.INVISIBLE);
			activity.currentTimeHidden = !activity.currentTimeHidden;
		}
	}
}
