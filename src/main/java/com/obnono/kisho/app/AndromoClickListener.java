package com.obnono.kisho.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the About dialog's link (the page named in its blurb) in a browser.
 */
final class AndromoClickListener implements View.OnClickListener {

	private final Context context;

	AndromoClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			// No browser: the tap does nothing.
		}
	}
}
