package com.obnono.kisho.app;

/**
 * How podcast episodes are played; this build streams them.
 */
enum PlaybackType {
	STREAM
}
