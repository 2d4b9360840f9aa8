package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the results of the set ringtone service.
 */
public class Audio95849SetRingtoneReceiver extends BroadcastReceiver {
	final Audio95849 activity;

	public Audio95849SetRingtoneReceiver(Audio95849 activity) {
		super ();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intentData) {
		String action = intentData.getAction();
		// Both results are accepted and ignored, so no message follows a ringtone being set or
		// failing.
		if ("com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do
		}
		else if ("com.obnono.kisho.app.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do
		}
	}
}
