package com.obnono.kisho.app;

/**
 * Finishes AudioCacheService.deleteAudio once the file is deleted: the item is no longer cached
 * and DELETED is broadcast; a file that could not be deleted is reported as an error.
 */
final class DeleteResultListener {
	private final AudioCacheService service;
	private final String from;
	private final String path;

	DeleteResultListener(AudioCacheService service, String from, String path) {
		this.service = service;
		this.from = from;
		this.path = path;
	}

	void onDeleteResult(boolean deleted) {
		if(deleted) {
			service.setCached(from, false);
			service.setStatus(from, CacheState.READY);
			service.broadcastDeleted(from, path);
		} else {
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
