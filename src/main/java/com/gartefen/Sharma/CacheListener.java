package com.gartefen.Sharma;

/**
 * Told of every status change of an item in the audio cache.
 */
interface CacheListener {
	/**
	 * @param uri the item whose status changed
	 * @param status the new status
	 */
	void onStatusChanged(String uri, CacheStatus status);
}
