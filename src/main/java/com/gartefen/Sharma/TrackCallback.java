package com.gartefen.Sharma;

/**
 * Receives the outcome of a MetadataTask for one track and posts it to the list screen; a failure
 * posts the empty info, so the dialog still shows the track's title and description.
 */
class TrackCallback extends MetadataCallback {

	final AudioItem item;

	TrackCallback(Podcast21042 activity, AudioItem item) {
		super(activity);
		this.item = item;
	}

	void onLoaded(StreamInfo info) {
		post(item, info);
	}

	void onFailed() {
		post(item, StreamInfo.empty());
	}
}
