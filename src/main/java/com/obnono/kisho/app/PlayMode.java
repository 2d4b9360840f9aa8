package com.obnono.kisho.app;

/**
 * Order in which a playlist plays: as listed, or in its own shuffle order.
 */
enum PlayMode {
	SEQUENTIAL, SHUFFLE
}
