package com.gartefen.Sharma;

/**
 * One entry of the audio cache: where its file is, whether the file is complete, its status and
 * its stored playback position in milliseconds (its "size").
 */
class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	/** Path of the cached file, empty when none was set. */
	String path = "";
	/** True once the file has been downloaded completely. */
	boolean cached;
	/** Current status. */
	CacheStatus status = CacheStatus.NONE;
	/** Stored playback position in milliseconds. */
	int size;

	/**
	 * The item answered for a uri the cache does not hold.
	 * @return the shared empty item
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
