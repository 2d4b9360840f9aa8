package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts of the audio cache service.
 */
public class Audio95849AudioCacheServiceReceiver extends BroadcastReceiver 
{
	Audio95849 activity;

	/**
	 * Receives cache broadcasts without acting on them.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Nothing to do
	}
}
