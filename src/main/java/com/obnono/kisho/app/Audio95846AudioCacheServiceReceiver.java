/*
 * Broadcast receiver for the audio cache service that ignores every intent it receives.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95846AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio95846 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
