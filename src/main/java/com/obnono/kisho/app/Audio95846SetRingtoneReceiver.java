/*
 * Receives SetRingtoneService result broadcasts for the Audio95846 activity, which registers it in
 * onStart. The RINGTONE_SET and ERROR actions are both accepted and left without any visible
 * effect.
 */
package com.obnono.kisho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95846SetRingtoneReceiver extends BroadcastReceiver {
	final Audio95846 activity;

	public Audio95846SetRingtoneReceiver(Audio95846 audio95846) {
		super();
		activity = audio95846;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if ("com.obnono.kisho.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to show
		}
		else if ("com.obnono.kisho.app.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to show
		}
	}
}
