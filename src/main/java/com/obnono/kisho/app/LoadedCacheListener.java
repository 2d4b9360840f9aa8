package com.obnono.kisho.app;

/**
 * Broadcasts the state changes of a store loaded by AudioCacheLoader, through the service the
 * loader receiver belongs to.
 */
final class LoadedCacheListener implements CacheListener {
	private final AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String key, CacheState status) {
		receiver.service.broadcastStatusChange(key, status);
	}
}
