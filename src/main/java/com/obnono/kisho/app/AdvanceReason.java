package com.obnono.kisho.app;

/**
 * Why a playlist steps to its next track: the user asked (MANUAL), or the current track ended
 * (TRACK_ENDED, where repeat of one track stays on it).
 */
enum AdvanceReason {
	MANUAL, TRACK_ENDED
}
