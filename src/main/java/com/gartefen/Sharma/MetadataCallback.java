package com.gartefen.Sharma;

/**
 * Hands what was learnt of a track to the list screen, which shows it in its track info dialog.
 */
class MetadataCallback {

	final Podcast21042 activity;

	MetadataCallback(Podcast21042 activity) {
		this.activity = activity;
	}

	/** Posts the track's info to the screen. */
	void post(AudioItem item, StreamInfo info) {
		activity.postTrackInfo(item, info);
	}
}
