package com.obnono.kisho.app;

/**
 * Progress of a playlist store or expander: PENDING until it starts, RUNNING, then DONE, or
 * CANCELLED from another thread.
 */
enum CancelState {
	PENDING, RUNNING, DONE, CANCELLED
}
