/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while Audio95848 is started,
 * and takes no action on either.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95848SetRingtoneReceiver extends BroadcastReceiver {

	final Audio95848 activity;

	public Audio95848SetRingtoneReceiver(Audio95848 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Neither result needs further handling here.
	}
}
