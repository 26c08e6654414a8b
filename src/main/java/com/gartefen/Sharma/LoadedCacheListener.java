package com.gartefen.Sharma;

/**
 * Broadcasts the status changes of a cache map loaded from a file as STATUS_CHANGE, through the
 * service that owns the loader receiver.
 */
class LoadedCacheListener implements CacheListener {
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
