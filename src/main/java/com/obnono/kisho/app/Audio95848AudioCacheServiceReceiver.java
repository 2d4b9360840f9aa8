/*
 * Receiver holding an Audio95848 reference that takes no action on any broadcast it receives.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95848AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio95848 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
