package com.gartefen.Sharma;

/**
 * The list screen's loader of track metadata, which reports to the screen through its callback.
 * The screen runs its metadata tasks itself (MetadataTask), so the loader only keeps the callback.
 */
class MetadataLoader {

	private final MetadataCallback callback;

	MetadataLoader(MetadataCallback callback) {
		this.callback = callback;
	}
}
