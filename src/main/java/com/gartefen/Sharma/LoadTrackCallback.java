package com.gartefen.Sharma;

/**
 * Receives a live stream's status; a stream whose status page could not be had is remembered in
 * lastBad7Html, so the screen does not ask its server again.
 */
class LoadTrackCallback extends TrackCallback {

	LoadTrackCallback(Podcast21042 activity, AudioItem item) {
		super(activity, item);
	}

	@Override
	void onFailed() {
		activity.lastBad7Html = item.getUri();
		super.onFailed();
	}
}
