package com.gartefen.Sharma;

import android.widget.Toast;

/** Closes the "getting track info" dialog and tells that the track could not be read. */
class TrackErrorRunnable implements Runnable {

	private final Podcast21042 activity;
	private final AudioItem item;

	TrackErrorRunnable(Podcast21042 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast21042.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, activity.getString(R.string.track_info_error, item.getTitle()), Toast.LENGTH_LONG).show();
	}
}
