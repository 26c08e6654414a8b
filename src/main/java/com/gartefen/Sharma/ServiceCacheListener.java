package com.gartefen.Sharma;

/**
 * Broadcasts the status changes of the service's own cache map as STATUS_CHANGE.
 */
class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
