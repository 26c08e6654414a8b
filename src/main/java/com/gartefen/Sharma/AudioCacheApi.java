package com.gartefen.Sharma;

/**
 * The item API of the audio cache: a map from an item's uri to its cached file, status and stored
 * playback position (its "size", in milliseconds).
 */
interface AudioCacheApi {
	void setCacheListener(CacheListener listener);

	CacheItem getItem(String uri);

	/** The folder that cached files are written to. */
	String getCacheFolder();

	void setItemSize(String uri, int size);

	void setItemStatusWithSize(String uri, int size, CacheStatus status);

	void setItemStatus(String uri, CacheStatus status);

	void setItemPath(String uri, String path);

	void setItemFlag(String uri, boolean cached);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	int getProgress(String uri);

	String getFilePath(String uri);

	String getItemName(String uri);

	String getTargetPath(String uri);
}
