package com.obnono.kisho.app;

import android.content.Context;

/**
 * Looks up the app's styles by name.
 */
final class StyleFactory {

	/**
	 * The style resource of that name, 0 when the app has none.
	 */
	int getStyle(Context context, String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}
}
