package com.obnono.kisho.app;

/**
 * Status of a playlist manager's work, stored by name in its preferences and sent with its
 * broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
