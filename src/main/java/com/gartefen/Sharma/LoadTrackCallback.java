package com.gartefen.Sharma;

/**
 * Receives a live stream's status; a stream whose status page could not be had is remembered in
 * lastFailedStreamUri, so the screen does not ask its server again.
 */
class LoadTrackCallback extends TrackCallback {

	LoadTrackCallback(Podcast21042 activity, AudioItem item) {
		super(activity, item);
	}

	@Override
	void onFailed() {
		activity.lastFailedStreamUri = item.getUri();
		super.onFailed();
	}
}
