package com.gartefen.Sharma;

/**
 * Finishes the deletion of a cached file: the item is no longer cached and turns READY, and
 * DELETED is broadcast; a file that could not be deleted is broadcast as an error.
 */
class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * @param deleted true when the file is gone
	 */
	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setItemFlag(uri, false);
			service.setItemStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(path, service.getString(R.string.error_unable_to_delete_file, path));
		}
	}
}
