package com.obnono.kisho.app;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service that created it (AudioService and AudioCacheService).
 */
final class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
