package com.gartefen.Sharma;

import android.content.Context;

/**
 * Status of an item in the audio cache; travels in broadcasts by name.
 */
enum CacheStatus {
	NONE(R.string.status_none),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error),
	READY(R.string.status_ready),
	PLAYING(R.string.status_playing),
	STREAMING(R.string.status_streaming),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	String getLabel(Context context) {
		return context.getString(labelId);
	}
}
