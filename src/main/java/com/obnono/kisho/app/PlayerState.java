package com.obnono.kisho.app;

/**
 * State of the audio service's player. The names travel in intents and preferences.
 */
enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
