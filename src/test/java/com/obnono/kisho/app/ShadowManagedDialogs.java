package com.obnono.kisho.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs, as Android does it: showDialog, dismissDialog and
 * removeDialog run Activity's own code, so onPrepareDialog runs at every show, removeDialog
 * dismisses, and the dialogs that were showing are saved with the screen's state and shown again
 * by the new screen after a rotation. Robolectric's ShadowActivity keeps its own dialog table,
 * which Activity's save and restore never see.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}

	/** Activity's own dialog methods. */
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
