package com.obnono.kisho.app;

/**
 * Broadcasts the state changes of the service's own store.
 */
final class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String key, CacheState status) {
		service.broadcastStatusChange(key, status);
	}
}
