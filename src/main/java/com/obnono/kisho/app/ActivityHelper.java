package com.obnono.kisho.app;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What every screen shares: the app title, the theme, the action bar and the default options
 * menu (default_options_menu).
 */
final class ActivityHelper {

	private ActivityHelper() {
	}

	/**
	 * The app's title; the app has one theme, so every theme index gives the same title.
	 */
	static String getAppTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	/**
	 * The index of the theme the screen uses; the app has one theme, index 0.
	 */
	static int getThemeIndex(Activity activity) {
		return 0;
	}

	/**
	 * Shows the title, with or without the home-as-up arrow. The style comes from
	 * StyleFactory; the manifest's theme already draws the bar in it.
	 */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int style) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Titles the action bar with the theme's app title.
	 */
	static void applyActionBarTheme(Activity activity, ActionBar actionBar, int themeIndex) {
		actionBar.setTitle(getAppTitle(activity, themeIndex));
	}

	/**
	 * Brings the action bar back to the theme when the screen comes to the front again.
	 */
	static void updateActionBar(ActionBar actionBar, int themeIndex) {
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Handles the items of default_options_menu: "About" opens the About dialog (dialog 0).
	 */
	@SuppressWarnings("deprecation")
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
