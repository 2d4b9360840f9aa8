package com.obnono.kisho.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. AudioCacheService sets it up when it is created.
 */
final class ConnectivityUtil {
	private static ConnectivityManager connectivityManager;

	private ConnectivityUtil() {
	}

	static void init(Context context) {
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}

	/**
	 * True when the active network can be connected.
	 */
	static boolean isAvailable() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info!=null && info.isAvailable();
	}

	/**
	 * True when a download can start now, that is when the active network is connected.
	 */
	static boolean isDownloadAllowed() {
		return isConnected();
	}
}
